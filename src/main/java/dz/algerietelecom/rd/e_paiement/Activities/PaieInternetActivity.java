/*
 * Screen that collects and confirms a number for an internet payment, posts it to one of two
 * endpoints taken from remote config, and then hands off to the payment page. Offer data arrives
 * through intent extras in onCreate and is kept in fields that the request builders read later.
 * Each of the two zones validates the inputs, disables itself, shows the progress bar and posts a
 * Basic-authenticated form through the shared Volley queue. The matching response or error handler
 * hides the bar and re-enables the same zone. A success reply opens either an in-app activity or
 * an external view of the returned URL, and failures show a snackbar.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dz.algerietelecom.rd.e_paiement.R;
import network.FormPostRequest;
import localization.LanguageProvider;
import network.VolleySingleton;

public class PaieInternetActivity extends BaseActivity  {
    private TextInputLayout numberLayout;
    private ProgressBar progressBar;

    /**
     * Endpoint for the second payment route, read once in onCreate from remote config; rechargeUrl
     * plays the same role for the first route.
     */
    private String satimUrl;
    /**
     * Language code from LanguageProvider; only the value "ar" changes behaviour, choosing the
     * Arabic reply message and the langue parameter.
     */
    private String language;
    /**
     * Basic-auth credentials from remote config, reused by the headers of both requests.
     */
    private String apiUser;
    private String apiPassword;
    /**
     * Offer data copied from intent extras; each stays null when the activity starts without
     * extras, and is then put into the form maps unchanged.
     */
    private String phoneNumber;
    private String offer;
    private String clientNumber;
    private String offerType;
    private String clientType;
    /**
     * Sent only by the first route, under the key amount.
     */
    private String amount;

    /**
     * Both zones act as buttons; their enabled flag is flipped rather than set, so each disable
     * before a request must be followed by exactly one re-enable in a handler.
     */
    private LinearLayout rechargeButton;
    private LinearLayout satimButton;
    private CheckBox termsCheckBox;
    private String rechargeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paie_internet);

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        // Remote config values are read synchronously here, so they hold whatever the config
        // contains when the screen is created.
        rechargeUrl = mFirebaseRemoteConfig.getString("URL_internet_recharge_suite_new");

        language = new LanguageProvider(this).getLanguage();
        satimUrl = mFirebaseRemoteConfig.getString("URL_internet_recharge_suite_satim");

        apiUser = mFirebaseRemoteConfig.getString("API_USER");
        apiPassword = mFirebaseRemoteConfig.getString("API_PASS");

        TextView termsAndConditionsLink = findViewById(R.id.terms_and_conditions_link);
        termsAndConditionsLink.setClickable(true);
        termsAndConditionsLink.setMovementMethod(LinkMovementMethod.getInstance());

        numberLayout = findViewById(R.id.numberLayout);
        TextInputLayout numberConfirmationLayout = findViewById(R.id.numberConfirmationLayout);
        // On devices whose model name starts with this prefix, the long-click on the number field
        // is consumed by returning true, so the field's long-press text menu does not open; the
        // confirmation field does not get this listener.
        if (Build.MODEL.toLowerCase().startsWith("sm-j810")) {
            numberLayout.getEditText().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
        }

        termsCheckBox = findViewById(R.id.terms_and_conditions_checkbox);

        progressBar = findViewById(R.id.progressBarPaieInternet);
        rechargeButton = findViewById(R.id.dahabiaZone);
        satimButton = findViewById(R.id.satimZone);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("EXTRA_ND");
            offer = extras.getString("EXTRA_OFFRE");
            clientNumber = extras.getString("EXTRA_NCLI");
            offerType = extras.getString("EXTRA_TYPE");
            clientType = extras.getString("EXTRA_TYPE_CLIENT");
            amount = extras.getString("EXTRA_AMOUNT");
        }

        TextView offerDetails = findViewById(R.id.offerDetails);
        // Shows the number next to the offer label mapped through offers.json, e.g. "phone : Y"
        // when the asset maps offer X to Y.
        offerDetails.setText(String.format("%s : %s", phoneNumber, getModifiedOffer(offer)));

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getApplicationContext(), v);
                // A first entry with any non-digit character becomes "", which can never equal a
                // non-empty confirmation, so the mismatch error shows; e.g. "12a" in both fields
                // gives "" against "12a" and fails.
                String confirmationNumber = TextUtils.isDigitsOnly(numberLayout.getEditText().getText().toString().trim()) ? numberLayout.getEditText().getText().toString().trim() : "";
                // Single & rather than && so every check runs and each field shows its own error
                // at once; e.g. an empty number with an unchecked box flags the number and the
                // confirmation and also shows the terms snackbar.
                boolean isValid = validateNotEmpty(numberLayout) & validateConfirmation(confirmationNumber, numberConfirmationLayout);
                isValid &= checkTermsAccepted(getCurrentFocus());

                if (isValid) {
                    startRecharge(confirmationNumber, v);
                }
            }

        });

        satimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getApplicationContext(), v);
                // Same validation as the first zone; only the request that is started differs.
                String confirmationNumber = TextUtils.isDigitsOnly(numberLayout.getEditText().getText().toString().trim()) ? numberLayout.getEditText().getText().toString().trim() : "";
                boolean isValid = validateNotEmpty(numberLayout) & validateConfirmation(confirmationNumber, numberConfirmationLayout);
                isValid &= checkTermsAccepted(getCurrentFocus());

                if (isValid) {
                    startSatimPayment(confirmationNumber, v);
                }
            }
        });

        Button backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity without finishing this screen, so this screen stays on the
                // back stack.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });
    }



    /**
     * The confirmedNumber parameter receives the confirmed number typed by the user. It is sent
     * as montantco20.
     */
    private void startRecharge(String confirmedNumber,View view) {

        // Disabling the zone before sending stops a second tap from queuing a duplicate request
        // until a handler re-enables it.
        progressBar.setVisibility(View.VISIBLE);
        toggleLayoutEnabled(rechargeButton);
        hideKeyboard(getApplicationContext(),view);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleRechargeResponse(response);
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleNetworkError(error);
            }
        };

        // FormPostRequest is subclassed anonymously so the headers and params can read this
        // activity's fields when Volley asks for them.
        FormPostRequest postRequest = new FormPostRequest(Request.Method.POST, rechargeUrl, listener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Credentials are joined as user:password before encoding. For example, "u" and
                // "p" give "Basic dTpw".
                headers.put("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", apiUser, apiPassword).getBytes(), Base64.NO_WRAP));
                return headers;
            }

            // POST form parameters
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("montantco20", confirmedNumber);
                params.put("ndco20", phoneNumber);
                params.put("nclico20", clientNumber);
                params.put("typeco20", offerType);
                params.put("type_client", clientType);
                // This value is the one received in EXTRA_AMOUNT.
                params.put("amount", amount);
                // Fixed value under the key that names this route; the second route sends
                // satimco20 instead.
                params.put("dahabiaco20", "Confirmer");
                return params;
            }
        };


        // Get a RequestQueue
       VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);


    }

    private void startSatimPayment(String confirmedNumber, View view){
        progressBar.setVisibility(View.VISIBLE);
        // Same show, disable and hide-keyboard sequence as the first route, applied to the second
        // zone.
        toggleLayoutEnabled(satimButton);
        hideKeyboard(getApplicationContext(),view);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleSatimRechargeResponse(response);
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Mirrors handleNetworkError but re-enables the second zone instead of the first.
                progressBar.setVisibility(View.GONE);
                toggleLayoutEnabled(satimButton);
                Log.d("PaieInternetActivity", error.toString());
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_connexion_message), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

            }

        };

        FormPostRequest postRequest = new FormPostRequest(Request.Method.POST, satimUrl, listener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                // Same Basic scheme as the first route's header.
                headers.put("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", apiUser, apiPassword).getBytes(), Base64.NO_WRAP));
                return headers;
            }

            // POST form parameters
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Any language other than "ar" falls back to "fr"; e.g. "en" sends fr.
                String lang = !language.equals("ar") ? "fr" : "ar";

                params.put("montantco20", confirmedNumber);
                params.put("ndco20", phoneNumber);
                params.put("nclico20", clientNumber);
                params.put("typeco20", offerType);
                params.put("type_client", clientType);
                params.put("satimco20", "Confirmer");
                params.put("langue", lang);
                return params;
            }
        };


        // Get a RequestQueue
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(postRequest);

    }

    /**
     * Re-enables the zone before parsing, so the screen is usable again whatever the reply holds.
     */
    private void handleRechargeResponse(String response) {
        progressBar.setVisibility(View.GONE);
        toggleLayoutEnabled(rechargeButton);
        try {
            JSONObject jObj = new JSONObject(response);
            // The reply must carry succes; a missing key throws JSONException and lands in the
            // generic error snackbar.
            if (jObj.getString("succes").equals("1")) {
                // Success passes URL and num_transaction to goldPayActivity with category
                // internet, then finish removes this screen from the back stack.
                Intent intent = new Intent(getApplicationContext(), goldPayActivity.class);

                intent.putExtra("EXTRA_URL", jObj.getString("URL"));
                intent.putExtra("EXTRA_num_transaction", jObj.getString("num_transaction"));
                intent.putExtra("EXTRA_payment_cat", "internet");
                startActivity(intent);
                finish();
            } else {
                String msg = jObj.getString("message");
                // Capitalises the first letter, e.g. "invalid number" becomes "Invalid number"; an
                // empty message makes substring throw, which the catch below turns into the
                // generic error.
                msg = msg.substring(0, 1).toUpperCase() + msg.substring(1);
                // Indefinite length, so the message stays until OK dismisses it.
                final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", v -> dismissSnackbar(snackbar, v)).show();

            }
        } catch (JSONException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.default_volley_error_message), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("OK", v ->dismissErrorSnackbar(snackbar, v)).show();
            Log.d("PaieInternetActivity", e.getMessage());
        }
    }

    private void handleSatimRechargeResponse(String response) {

        // Response is re-decoded as UTF-8
        String utf8 = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

        progressBar.setVisibility(View.GONE);
        toggleLayoutEnabled(satimButton);
        try {
            JSONObject jObj = new JSONObject(utf8);
            System.out.println("PaieInternetActivity" + " " + jObj.toString());
            if (jObj.getString("succes").equals("1")) {
                // Success opens the returned URL through an ACTION_VIEW intent, leaving the app
                // for whatever handles that URI, and closes this screen.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jObj.getString("URL"))));
                finish();
            } else {
                String msg;
                // Arabic users get messageAR and every other language reads message; a missing key
                // for the chosen one goes to the catch.
                if (language.equals("ar"))
                    msg = jObj.getString("messageAR");
                else
                    msg = jObj.getString("message");
                // Same capitalisation as the first route; an empty message is likewise caught as a
                // generic error.
                msg = msg.substring(0, 1).toUpperCase() + msg.substring(1);
                final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                }).show();
            }
        } catch (JSONException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.default_volley_error_message), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            }).show();
            Log.d("PaieInternetActivity", e.getMessage());
        }
    }

    /**
     * Sizes the buffer from available(), fills it with one read call and decodes it as UTF-8;
     * returns null when the asset cannot be opened or read.
     */
    public String readAssetFile(String fileName) {
        String stringJson = null;

        try {
            InputStream inputStream = getAssets().open(fileName);
            int sizeOfFile = inputStream.available();
            byte[] buffer = new byte[sizeOfFile];
            inputStream.read(buffer);
            inputStream.close();
            stringJson = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return stringJson;
    }

    /**
     * Scans the array in order and returns the first entry whose offres_actuelles equals the given
     * offer; with no match or unparsable JSON the offer comes back unchanged. Example: an entry
     * {offres_actuelles: X, offres_modifiees: Y} turns X into Y.
     */
    private String getModifiedOffer(String offresActuelles) {
        try {
            JSONArray jsonArray = new JSONArray(readAssetFile("offers.json"));
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getJSONObject(i).getString("offres_actuelles").equals(offresActuelles)) {
                    return jsonArray.getJSONObject(i).getString("offres_modifiees");
                }
            }
            return offresActuelles;
        } catch (JSONException e) {
            e.printStackTrace();
            return offresActuelles;
        }
    }

    /**
     * Returns true when the box is ticked; otherwise shows the terms snackbar and returns false,
     * so the caller's combined check fails.
     */
    private boolean checkTermsAccepted(View v) {
        if (termsCheckBox.isChecked()) {
            return true;
        }
        final Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), getString(R.string.terms_text), Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        }).show();

        return false;
    }

    /**
     * Error path of the first route: hides the progress bar and re-enables its zone so the user
     * can retry.
     */
    private void handleNetworkError(VolleyError error) {
        Log.e("PaieInternetActivity", "onErrorResponse: " + error);
        progressBar.setVisibility(View.GONE);
        toggleLayoutEnabled(rechargeButton);
        Log.d("PaieInternetActivity", "no connexion");
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_connexion_message), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * Flags an empty trimmed entry and clears any earlier error otherwise.
     */
    private boolean validateNotEmpty(TextInputLayout numberLayout) {
        String number = numberLayout.getEditText().getText().toString().trim();
        if (number.isEmpty()) {
            numberLayout.setError(getString(R.string.err_number_required));
            return false;
        }
        numberLayout.setError(null);
        return true;
    }

    /**
     * Compares the digits-only first entry with the trimmed confirmation; an empty confirmation is
     * reported before a mismatch, and a pass clears any earlier error.
     */
    private boolean validateConfirmation(String number, TextInputLayout numberConfirmationLayout) {
        String confirmationNumber = numberConfirmationLayout.getEditText().getText().toString().trim();
        if (confirmationNumber.isEmpty()) {
            numberConfirmationLayout.setError(getString(R.string.err_number_required));
            return false;
        }

        if (!number.equals(confirmationNumber)) {
            numberConfirmationLayout.setError(getString(R.string.err_number_confirm_failed));
            return false;
        }

        numberConfirmationLayout.setError(null);
        return true;
    }

    /**
     * Method to disable or enable a LinearLayout
     *
     * @param linearLayout : concerned layout
     */
    private void toggleLayoutEnabled(LinearLayout linearLayout) {
        // Flips the state instead of setting it, using half opacity as the disabled look; calling
        // it twice restores the starting state.
        if (linearLayout.isEnabled()) {
            linearLayout.setAlpha(0.5F);
            linearLayout.setEnabled(false);
        } else {
            linearLayout.setAlpha(1.0F);
            linearLayout.setEnabled(true);
        }

    }

    /**
     * Dismisses the given snackbar; the view argument only fits the click-listener lambda that
     * calls it.
     */
    private static void dismissSnackbar(final Snackbar snackbar, View view){
        snackbar.dismiss();
    }

    private static void dismissErrorSnackbar(final Snackbar snackbar, View view){
        snackbar.dismiss();
    }


    /**
     * Hides the soft keyboard for the window that holds the view; flag 0 sets no extra hide
     * conditions.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
