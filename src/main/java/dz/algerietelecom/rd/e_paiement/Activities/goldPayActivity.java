/*
 * Shows a payment page in an embedded WebView and watches where it navigates. The page address,
 * transaction number and payment category arrive as intent extras, and the category picks one of
 * three return addresses read from Firebase Remote Config. When a finished page's address equals
 * that return address, the screen passes the transaction number and category to ResultActivity and
 * closes. A failed main-frame load shows a toast and closes the screen instead, and a menu action
 * reloads the current page.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dz.algerietelecom.rd.e_paiement.R;

public class goldPayActivity extends BaseActivity {

    private String url;
    private ProgressBar progressBar;
    private String transactionNumber;
    private String paymentCategory;
    private String returnUrl;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_pay);
        // make sure we have the correct return url for all the categories
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String return_url_fact = mFirebaseRemoteConfig.getString("URL_return_facture_new");
        String return_url_internet = mFirebaseRemoteConfig.getString("URL_return_internet_new");
        String return_url_lte = mFirebaseRemoteConfig.getString("URL_return_lte_new");

        webView = findViewById(R.id.webView);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            url = extras.getString( "EXTRA_URL");
            transactionNumber = extras.getString( "EXTRA_num_transaction");
            paymentCategory = extras.getString("EXTRA_payment_cat");
        }

        // Only "facture", "4G" and "internet" set returnUrl. Any other or missing category leaves
        // it null, so no finished page can equal it and the hand-off to ResultActivity never runs.
        if(paymentCategory!= null) {
            switch (paymentCategory) {
                case "facture":
                    returnUrl = return_url_fact;
                    break;
                case "4G":
                    returnUrl = return_url_lte;
                    break;
                case "internet":
                    returnUrl = return_url_internet;
                    break;
            }
        }
        progressBar = findViewById(R.id.progressBar);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the payment page. Wide viewport with overview mode scales the
        // page to the screen width, and pinch zoom stays on while the on-screen zoom buttons are
        // hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner that onPageStarted showed, for every finished page and not
                // only the return address.
                progressBar.setVisibility(View.GONE);
                // The match is exact string equality, so the return address with an extra query
                // string or trailing slash does not count. On a match, finish() drops this screen,
                // so Back from the result does not reopen the payment page.
                if (url.equals(returnUrl)){
                    Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                    intent.putExtra("EXTRA_num_transaction", transactionNumber);
                    intent.putExtra("EXTRA_payment_cat", paymentCategory);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // This overload also fires for failed subresources; only a failed main page blanks
                // the view and closes the screen.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Loading a blank page replaces the WebView's own error page. The toast uses the
                // application context, so it can still show after finish() closes the screen.
                view.loadUrl("about:blank");
                Toast.makeText(getApplicationContext(), "Failed to load the webpage", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gold_pay, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A reload goes through onPageStarted and onPageFinished again, so reloading a page that
        // is the return address also triggers the hand-off.
        if (item.getItemId() == R.id.action_refresh) {
            webView.reload();
        }
        return super.onOptionsItemSelected(item);
    }
}
