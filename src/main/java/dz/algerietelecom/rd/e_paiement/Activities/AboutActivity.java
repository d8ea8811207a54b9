/*
 * Shows the about screen with the action bar hidden, a version label, and links to the privacy
 * policy and the terms pages. The version label joins a localized prefix and a fixed version
 * string. Each link starts as an HTML anchor string, is parsed into styled text, and is made
 * clickable with a link movement method. The parse call depends on the platform level.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import dz.algerietelecom.rd.e_paiement.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        ActionBar actionBar =getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        TextView tvVersion = findViewById(R.id.tvversion);
        // With a localized prefix such as "Version", the label reads "Version: 2.5.18". The
        // version is a literal in this line and is not read from the package.
        tvVersion.setText(String.format("%s: %s" ,getString(R.string.tv_version), "2.5.18"));


        TextView privacy =  findViewById(R.id.tvPrivacy);
        String privacetext="<a href=\"https://portal.example/AndroidApp/privacy_policy.html\">"+getString(R.string.tv_privacy_policy)+"</a>";
        TextView tvterms =  findViewById(R.id.tvterms);
        String tvtermstext="<a href=\"https://portal.example/AndroidApp/terms_and_conditions.html\">"+getString(R.string.tv_terms_conditions)+"</a>";
        // From API 24 the two-argument fromHtml is used with legacy mode. Older platforms only
        // offer the one-argument form.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            privacy.setText(Html.fromHtml(privacetext, Html.FROM_HTML_MODE_LEGACY));
            tvterms.setText(Html.fromHtml(tvtermstext, Html.FROM_HTML_MODE_LEGACY));
        } else {
            privacy.setText(Html.fromHtml(privacetext));
            tvterms.setText(Html.fromHtml(tvtermstext));
        }

        // Without a link movement method the anchors still render as links, but tapping them does
        // nothing.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvterms.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
