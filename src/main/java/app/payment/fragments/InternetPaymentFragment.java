/*
 * Reads a fixed-line number, checks it and sends it in a POST request to a URL read from Firebase
 * Remote Config. On a success reply it opens PaieInternetActivity with the account details the
 * server returned; otherwise it shows the server's message or a generic error. onCreateView reads
 * the URL and credentials and wires the buttons. The submit handler runs validateInternetNumber
 * and then startInternetPayment, whose Volley callbacks go to onPaymentResponse or onRequestError.
 * From the request until a callback runs, the submit button is dimmed and disabled and the
 * progress bar is shown; each callback restores them only while the fragment is still added.
 */
package app.payment.fragments;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dz.algerietelecom.rd.e_paiement.Activities.PaieInternetActivity;
import dz.algerietelecom.rd.e_paiement.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import localization.LanguageProvider;
import network.VolleySingleton;
import network.FormPostRequest;

public class InternetPaymentFragment extends Fragment {

    private TextInputLayout numberInput;
    private Button submitButton;
    /**
     * Set in onCreateView from Remote Config; startInternetPayment sends to it, so no request can
     * be built before onCreateView has run.
     */
    private String internetUrl;
    /**
     * Set in onAttach and used later for the Intent, the keyboard call and the request queue, none
     * of which has a view of its own to take a context from.
     */
    private Context context;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * apiUser and apiPass are joined as user:pass, Base64-encoded with NO_WRAP and sent as an HTTP
     * Basic Authorization header on each request.
     */
    private String apiUser;
    private String apiPass;
    private String language;



    public InternetPaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_internetpayment, container, false);

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        internetUrl = mFirebaseRemoteConfig.getString("URL_PaieInternetRecharge_new");

        language = new LanguageProvider(requireContext()).getLanguage();

        apiUser = mFirebaseRemoteConfig.getString("API_USER");
        apiPass = mFirebaseRemoteConfig.getString("API_PASS");

        numberInput = rootView.findViewById(R.id.internetNumberInput);

        // Returning true from the long-click listener consumes the event, so on models whose name
        // starts with this prefix a long press on the field does not open its selection or paste
        // menu.
        if (Build.MODEL.toLowerCase().startsWith("sm-j810")) {

            numberInput.getEditText().setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return true;
                        }
                    }
            );
        }

        progressBar = rootView.findViewById(R.id.internetProgressBar);
        submitButton = rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts empty, so input holding any non-digit, such as "021 234 567" with inner
                // spaces, stays "" and is reported as an empty field; trim only strips whitespace
                // at the ends.
                String validInternetNumber = "";
                if (TextUtils.isDigitsOnly(numberInput.getEditText().getText().toString().trim())) {
                    validInternetNumber = numberInput.getEditText().getText().toString().trim();
                }

                // Validation also sets or clears the error shown under the field, so it must run
                // on every tap before any request is sent.
                if (!validateInternetNumber(validInternetNumber)) {
                    return;
                }

                startInternetPayment(validInternetNumber);
            }

        });

        Button button = rootView.findViewById(R.id.back_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // addToBackStack(null) lets Back undo this swap and return here; a fresh
                // PaymentMenuFragment is built on each tap.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_container,new PaymentMenuFragment(),"fMain");
                transaction.commit();
            }
        });
        // Kept in the field because startInternetPayment needs a view with a window token to close
        // the keyboard.
        this.rootView = rootView;
        return rootView;
    }

    private void startInternetPayment(String number) {
        // Disabling before queuing blocks repeat taps, so only one request is in flight until a
        // callback re-enables the button.
        submitButton.setAlpha(0.5f);
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        hideKeyboard(context, rootView);
        FormPostRequest stringRequest = new FormPostRequest(Request.Method.POST, internetUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onPaymentResponse(number, response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRequestError(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<String, String>();
                // Example: user "u" and password "p" give "u:p", which encodes to the header value
                // "Basic dTpw".
                headerParams.put("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", apiUser, apiPass).getBytes(), Base64.NO_WRAP));
                return headerParams;
            }

            @Override
            protected Map<String, String> getParams() {
                // Form fields for the request body; number is the nine-digit string already
                // checked by validateInternetNumber.
                Map<String, String> params = new HashMap<String, String>();
                params.put("ndco20", number);
                params.put("validerADSLco20", "Confirmer");
                return params;
            }

        };
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Static so Recharge4gPaymentFragment can reuse it; the window token of any view in the window
     * is enough to close the soft keyboard.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static void dismissSnackbarSuccess(Snackbar snackbar, View v) {
        snackbar.dismiss();
    }

    private static void dismissSnackbarError(Snackbar snackbar, View v) {
        snackbar.dismiss();
    }

    /**
     * The response can arrive after the user has left this screen, so every view update and
     * getString call sits inside the isAdded() check.
     */
    private void onPaymentResponse(String number, String response) {
        if (isAdded()) {
            submitButton.setAlpha(1.0f);
            submitButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Only the exact string "1" in "succes" counts as success; any other value shows
                // the server's message instead.
                if (jsonObject.getString("succes").equals("1")) {
                    // Every extra except EXTRA_ND comes from the reply. A missing key makes
                    // getString throw JSONException, which skips startActivity and shows the
                    // generic error below.
                    Intent intent = new Intent(context, PaieInternetActivity.class);
                    intent.putExtra("EXTRA_TYPE", jsonObject.getString("type"));
                    intent.putExtra("EXTRA_NCLI", jsonObject.getString("ncli"));
                    intent.putExtra("EXTRA_OFFRE", jsonObject.getString("offre"));
                    intent.putExtra("EXTRA_AMOUNT", jsonObject.getString("amount"));
                    intent.putExtra("EXTRA_ND", number);
                    intent.putExtra("EXTRA_TYPE_CLIENT", jsonObject.getString("type_client"));
                    startActivity(intent);
                } else {
                    String stringMes = jsonObject.getString("message");
                    // Capitalises only the first character, so "numéro inconnu" becomes "Numéro
                    // inconnu". An empty message makes substring(0, 1) throw
                    // StringIndexOutOfBoundsException, which the catch below handles.
                    String message = stringMes.substring(0, 1).toUpperCase() + stringMes.substring(1);
                    if (getView() != null) {
                        // LENGTH_INDEFINITE keeps the bar on screen until the OK action dismisses
                        // it.
                        final Snackbar snackbar = Snackbar.make(getView(), message, BaseTransientBottomBar.LENGTH_INDEFINITE);
                        snackbar.setAction("OK", v -> dismissSnackbarSuccess(snackbar, v)).show();
                    }
                }
            } catch (JSONException | StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                if (getView() != null) {
                    final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.string_error), BaseTransientBottomBar.LENGTH_INDEFINITE);
                    snackbar.setAction("OK", v -> dismissSnackbarError(snackbar, v)).show();
                }
                Log.d("PaieInternetFragment", e.getMessage());
            }
        }
    }

    private void onRequestError(VolleyError error) {
        // The error is logged before the isAdded() check, so it is recorded even when the views are not
        // updated.
        Log.e("PaieInternetFragment", "onErrorResponse: " + error);
        if (isAdded()) {
            submitButton.setAlpha(1.0f);
            submitButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            Log.d("PaieInternetFragment", "onErrorResponse: no connexion");
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.connexion), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    /**
     * Expects the digits-only string built by the click handler. "" gives empty_field, any length
     * other than 9 gives invalid_ADSL_number, and exactly 9 digits pass; "02123456" (8 digits)
     * fails and "021234567" passes.
     */
    private boolean validateInternetNumber(String number) {
        if (number.isEmpty()) {
            numberInput.setError(getString(R.string.empty_field));
            return false;
        } else if (number.length() != 9) {
            numberInput.setError(getString(R.string.invalid_ADSL_number));
            return false;
        } else {
            // Passing null clears an error left over from an earlier failed tap.
            numberInput.setError(null);
            return true;
        }
    }
}
