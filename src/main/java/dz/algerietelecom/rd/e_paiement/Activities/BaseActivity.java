/*
 * Base for the app's activities. It wraps each activity's context in the language and country
 * stored by the language provider. It also sets the title from the app name and locks tablets to
 * portrait.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dz.algerietelecom.rd.e_paiement.R;

import localization.LanguageProvider;
import localization.LocaleHelper;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale has to be applied here, before resources are read, so strings and layout
        // direction follow the stored language. A separate provider instance is built for each
        // value.
        super.attachBaseContext(LocaleHelper.wrap(newBase,new LanguageProvider(newBase).getLanguage(),new LanguageProvider(newBase).getCountry()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_name));

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // isTablet is a resource boolean, so its value depends on the resource set chosen for the
        // device's configuration.
        if(isTablet){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }


}
