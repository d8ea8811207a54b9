/*
 * Lets the user confirm an invoice payment and choose one of two payment routes. onCreate reads
 * the two endpoint addresses and the API credentials from Firebase Remote Config, and reads the
 * phone number, amount, client number and invoice number from intent extras. Each route first
 * checks the terms box, then posts form fields with an HTTP Basic authorization header through the
 * shared Volley queue. On success, the first route opens the returned page in goldPayActivity
 * under the category "facture", and the SATIM route opens the returned address with an external
 * viewer. Each route dims its own button until its response or error arrives.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dz.algerietelecom.rd.e_paiement.R;
import network.FormPostRequest;
import localization.LanguageProvider;
import network.VolleySingleton;

public class payFactureActivity extends BaseActivity {


    private ProgressBar progressBar;
    /**
     * Endpoints for the two routes. onCreate fills both from Remote Config before any button
     * listener is attached.
     */
    private String factureUrl;
    private String satimUrl;
    private String telephoneNumber;
    private String amount;
    private String clientNumber;
    private String invoiceNumber;
    /**
     * Credentials joined as "user:password" into the Basic authorization header of both requests.
     */
    private String apiUser;
    private String apiPassword;
    /**
     * Language read once in onCreate, used only for the SATIM "langue" form field. The SATIM error
     * message picks its language from a new LanguageProvider instead.
     */
    private String language;
    private LinearLayout factureButton;
    private LinearLayout satimButton;
    private CheckBox termsCheckBox;

    /**
     * Returns true when the terms box is ticked. Otherwise it shows a long snackbar whose OK
     * action dismisses it and returns false, so the click handlers skip the payment call.
     */
    private boolean validateTerms() {
        if (termsCheckBox.isChecked()) {
            return true;
        } else {
            Snackbar snackbar = Snackbar.make
                    (findViewById(android.R.id.content), R.string.terms_alert, Snackbar.LENGTH_LONG);
            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            }).show();
            return false;
        }
    }
    /**
     * Flips a button between enabled at full opacity and disabled at half opacity. Each route
     * calls it once before sending and once in either its response or its error listener, so the
     * button is enabled again after every request. A disabled view does not fire its click
     * listener, which stops a second tap from queuing a second request.
     */
    private void toggleLayout(LinearLayout layout) {
        if (layout.isEnabled()) {
            layout.setAlpha(.5f);
            layout.setEnabled(false);
        } else {
            layout.setAlpha(1f);
            layout.setEnabled(true);
        }
    }

    /**
     * The view supplies the window token. Callers pass getCurrentFocus() only after checking that
     * it is not null, because with no focused view there is no token to use.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Posts the invoice to the gold endpoint. The spinner and the dimmed button are set before the
     * request is queued, and the listeners undo both when the network answers.
     */
    private void payFacture() {

        progressBar.setVisibility(View.VISIBLE);
        toggleLayout(factureButton);
        if (getCurrentFocus() != null)
            hideKeyboard(getApplicationContext(), getCurrentFocus());
        FormPostRequest checkRequest = new FormPostRequest(Request.Method.POST, factureUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            // A "succes" value of "1" passes URL and num_transaction to goldPayActivity with the
            // category "facture", which that screen maps to its facture return address, and then
            // closes this screen. Any other value shows the server's "message" with its first
            // letter upper-cased, for example "paiement refusé" becomes "Paiement refusé", in a
            // snackbar that stays until OK is tapped.
            public void handleResponse(String response) {
                toggleLayout(factureButton);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.getString("succes");
                    if(code.equals("1")) {
                        Intent mIntent = new Intent(getApplicationContext(), goldPayActivity.class);
                        mIntent.putExtra("EXTRA_URL", jsonObject.getString("URL"));
                        mIntent.putExtra("EXTRA_num_transaction", jsonObject.getString("num_transaction"));
                        mIntent.putExtra("EXTRA_payment_cat", "facture");
                        startActivity(mIntent);
                        finish();
                    }else {
                        String message = jsonObject.getString("message").substring(0, 1).toUpperCase()
                                + jsonObject.getString("message").substring(1);
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                message, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks one of the keys read above, lands
                    // here and shows the generic problem message instead of the server text.
                    e.printStackTrace();
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.problem_occured), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    }).show();
                    Log.d("payFactureActivity", e.getMessage());

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure reaches this listener and is reported to the user as a lost
                // connection. It also re-enables the button and hides the spinner, like the
                // success path does.
                progressBar.setVisibility(View.GONE);
                toggleLayout(factureButton);
                Log.d("payFactureActivity", "no connexion");
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.disconnected), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

        }) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap<String, String>();
                String authString = String.format("%s:%s", apiUser, apiPassword);
                // Example: "u" and "p" give "u:p", which encodes to "dTpw".
                String encodedAuthString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + encodedAuthString);
                return headers;
            }

            @Override
            protected Map getParams() {

                // "categ" is empty for an invoice payment. "dahabiaco20" carries the confirm
                // value, while the SATIM route sends "satimco20" in its place and adds "langue".
                Map params = new HashMap();
                params.put("montantco20",amount);
                params.put("ndco20",telephoneNumber);
                params.put("nclico20",clientNumber);
                params.put("nfactco20",invoiceNumber);
                params.put("categ","");
                params.put("dahabiaco20","Confirmer");

                return params;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(checkRequest);


    }
    /**
     * Same flow as payFacture against the SATIM endpoint, except that the form also carries a
     * language and a successful answer leaves the app's own screens.
     */
    private void payWithSatim() {
        progressBar.setVisibility(View.VISIBLE);
        toggleLayout(satimButton);
        if (getCurrentFocus() != null)
            hideKeyboard(getApplicationContext(), getCurrentFocus());
        FormPostRequest checkRequest = new FormPostRequest(Request.Method.POST, satimUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                // the body arrives decoded as ISO-8859-1; read its bytes again as UTF-8
                String utf8_response = new String(response.getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8);
                toggleLayout(satimButton);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(utf8_response);
                    String code = jsonObject.getString("succes");
                    if (code.equals("1")) {
                        // The returned address is opened with ACTION_VIEW by whatever app handles
                        // it, and this screen closes. No result screen follows on this route.
                        Intent satimIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("URL")));
                        startActivity(satimIntent);
                        finish();
                    } else {
                        String message;
                        LanguageProvider languageProvider = new LanguageProvider(getApplicationContext());
                        // Arabic users see "messageAR" and everyone else sees "message". Both are
                        // capitalised the same way as on the gold route.
                        if (languageProvider.getLanguage().equals("ar")) {
                            message = jsonObject.getString("messageAR").substring(0, 1).toUpperCase()
                                    + jsonObject.getString("messageAR").substring(1);
                        } else {
                            message = jsonObject.getString("message").substring(0, 1).toUpperCase()
                                    + jsonObject.getString("message").substring(1);
                        }
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                message, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.problem_occured), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    }).show();
                    Log.d("payFactureActivity", e.getMessage());

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                toggleLayout(satimButton);
                Log.d("payFactureActivity", "no connexion");
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.disconnected), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

        }) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap<String, String>();
                String authString = String.format("%s:%s", apiUser, apiPassword);
                // Example: "a" and "b" give "a:b", which encodes to "YTpi".
                String encodedAuthString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + encodedAuthString);

                return headers;
            }

            @Override
            protected Map getParams() {
                // Only "ar" is passed through as is. Any other language, such as "en", is sent as
                // "fr".
                String langue_sat;
                if (language.equals("ar")) { langue_sat = "ar"; }
                else {langue_sat="fr";}

                Map params = new HashMap();
                params.put("langue",langue_sat);
                params.put("montantco20",amount);
                params.put("ndco20",telephoneNumber);
                params.put("nclico20",clientNumber);
                params.put("nfactco20",invoiceNumber);
                params.put("categ","");
                params.put("satimco20","Confirmer");


                return params;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(checkRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_facture);

        // Every Remote Config value is read before the buttons are wired, so the endpoints and
        // credentials are set by the time a request can be built.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        factureUrl = mFirebaseRemoteConfig.getString("URL_facture_recharge_suite_new");
        language = new LanguageProvider(this).getLanguage();
        satimUrl = mFirebaseRemoteConfig.getString("URL_facture_recharge_suite_satim");
        apiUser = mFirebaseRemoteConfig.getString("API_USER");
        apiPassword = mFirebaseRemoteConfig.getString("API_PASS");

        TextView termsTextView = findViewById(R.id.termsTextView);
        termsTextView.setClickable(true);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Without extras, the four payment fields stay null and go into the form map as null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            telephoneNumber = extras.getString( "EXTRA_ND");
            amount = extras.getString( "EXTRA_MONTANT");
            clientNumber = extras.getString( "EXTRA_NCLI");
            invoiceNumber = extras.getString( "EXTRA_N_FACTURE");
        }

       TextView amountText = findViewById(R.id.amountTextView);

        // With the amount "1500", the label reads the amount string, then 1500, then the currency
        // string, with no spaces added between them.
        amountText.setText(String.format("%s%s%s", getString(R.string.amount), amount, getString(R.string.da_amount)));

        termsCheckBox = findViewById(R.id.termsCheckBox);
        progressBar = findViewById(R.id.payProgressBar);
        factureButton = findViewById(R.id.factureButton);
        satimButton = findViewById(R.id.satimButton);
        factureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateTerms()) {
                    payFacture();
                }
            }
        });
        satimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateTerms()) {
                    payWithSatim();
                }
            }
        });
        // Cancel opens MainActivity without calling finish(), so this screen stays on the back
        // stack beneath it.
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mIntent);
            }
        });
    }

}
