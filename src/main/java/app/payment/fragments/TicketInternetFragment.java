/*
 * Collects a 9-digit number, posts it as a form request with Basic authorization to an endpoint
 * read from Firebase Remote Config, and on a success flag in the JSON reply opens
 * ticketInternetActivity with fields from that reply. onCreateView must run first, because it
 * loads the URL and credentials and binds the views that requestVoucher and validateNumber use.
 * The submit button is disabled and a progress bar shown while a request is in flight. Both
 * response listeners restore them only while the fragment is still added, and show failures in a
 * Snackbar.
 */
package app.payment.fragments;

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
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dz.algerietelecom.rd.e_paiement.Activities.ticketInternetActivity;
import dz.algerietelecom.rd.e_paiement.R;

import java.util.HashMap;
import java.util.Map;

import network.VolleySingleton;
import org.json.JSONException;
import org.json.JSONObject;
import network.FormPostRequest;

public class TicketInternetFragment extends Fragment {

    private TextInputLayout numberInput;
    private Button submitButton;
    /**
     * Set in onAttach; used to build the Intent and to reach the Volley singleton.
     */
    private Context context;
    private ProgressBar progressBar;

    /**
     * Filled from Remote Config in onCreateView. voucherUrl is read when the request is built, and
     * the credentials are read when Volley asks for headers, so all three must be set before
     * requestVoucher runs.
     */
    private String apiUser;
    private String apiPass;
    private String voucherUrl;

    /**
     * Sends one request for the given number; callers pass only a value that validateNumber
     * accepted. The result arrives later on one of the two listeners below.
     */
    private void requestVoucher(final String number) {

        // Locks the button so a second tap cannot queue a duplicate request until a listener
        // re-enables it.
        submitButton.setAlpha(0.5f);
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        
        // Hiding the keyboard is best effort: if getActivity() or getCurrentFocus() is null, the
        // exception is logged and ignored, so the request still goes out.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("ticketInternetFragment", ex.getMessage());
        }


        FormPostRequest voucherRequest = new FormPostRequest(Request.Method.POST, voucherUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply may arrive after the fragment was detached; touching views or starting
                // an activity then would fail, so the whole reply is dropped.
                if (isAdded()){
                    submitButton.setAlpha(1f);
                    submitButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    try {

                        JSONObject jsonResponse = new JSONObject(response);

                        // Only the string "1" in "succes" counts as success; a missing key throws
                        // JSONException and lands in the catch below.
                        if (jsonResponse.getString("succes").equals("1")) {
                            Intent intent = new Intent(context, ticketInternetActivity.class);
                            intent.putExtra("EXTRA_TYPE", jsonResponse.getString("type"));
                            intent.putExtra("EXTRA_NCLI", jsonResponse.getString("ncli"));
                            intent.putExtra("EXTRA_OFFRE", jsonResponse.getString("offre"));
                            // The number is forwarded as the user typed it, not taken from the
                            // reply.
                            intent.putExtra("EXTRA_ND", number);

                            startActivity(intent);

                        } else {

                            // Capitalises the first character of the server message, e.g. "invalid
                            // number" becomes "Invalid number". An empty message makes substring
                            // throw StringIndexOutOfBoundsException, which the catch reports as a
                            // JSON error.
                            String message = jsonResponse.getString("message").substring(0, 1).toUpperCase() + jsonResponse.getString("message").substring(1);
                            // getView() is null once the view is destroyed, so the Snackbar is
                            // skipped rather than crashing.
                            if (getView() != null) {
                                // LENGTH_INDEFINITE keeps the message on screen until the user
                                // taps OK, which dismisses it.
                                final Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snackbar.dismiss();
                                    }
                                }).show();
                            }
                        }

                    } catch (JSONException | StringIndexOutOfBoundsException e) {
                        // Malformed JSON, a missing key or an empty message all end here with the
                        // generic JSON error text.
                        e.printStackTrace();
                        if (getView() != null) {
                            final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.json_error_msg), Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    snackbar.dismiss();
                                }
                            }).show();
                        }
                        Log.d("ticketInternetFragment", e.getMessage());
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and error responses reported by Volley come here; like the
                // success path, it restores the button and progress bar only while the fragment is
                // added.
                if (isAdded()){
                    progressBar.setVisibility(View.GONE);
                    submitButton.setAlpha(1f);
                    submitButton.setEnabled(true);

                    Log.d("ticketInternetFragment", "no connexion");
                    Log.e("ticketInternetFragment", error.toString());
                    if (getView() != null) {
                        Snackbar.make(getView(), R.string.connexion_error_msg, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }

            }
        }){
            //This is for Headers
            @Override
            public Map getHeaders() {
                // Builds "Basic " plus the Base64 of "user:pass"; for user "a" and pass "b" that
                // gives "Basic YTpi". NO_WRAP keeps the value on one line, because a line break
                // inside it would corrupt the header.
                Map headers = new HashMap();
                String credentials = String.format("%s:%s", apiUser, apiPass);
                byte[] credentialBytes = credentials.getBytes();
                String authorizationKey = "Basic " + Base64.encodeToString(credentialBytes, Base64.NO_WRAP);
                headers.put("Authorization", authorizationKey);
                return headers;
            }

            //This is for Body
            @Override
            protected Map getParams() {
                // Form body fields posted with the request; "validerADSLco20" is always sent with
                // the fixed value "Confirmer".
                Map params = new HashMap();
                params.put("ndco20", number);
                params.put("validerADSLco20", "Confirmer");

                return params;
            }
        };

        // Queues the request on the shared Volley queue; the call returns at once, and the
        // listeners run later on the main thread.
        VolleySingleton.getInstance(context).addToRequestQueue(voucherRequest);
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.payment_ticket_internet_new, container, false);

        // Values are read from Remote Config each time the view is created, so a later fetch and
        // activate takes effect the next time the view is built.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        voucherUrl = mFirebaseRemoteConfig.getString("URL_voucher_internet_new");
        apiUser = mFirebaseRemoteConfig.getString("API_USER");
        apiPass = mFirebaseRemoteConfig.getString("API_PASS");

        numberInput = root.findViewById(R.id.numberInput);
        // On devices whose model name starts with this prefix, the long press on the field is
        // consumed by returning true, so the default long-press handling does not start there.
        if (Build.MODEL.toLowerCase().startsWith("sm-j810")) {
            numberInput.getEditText().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
        progressBar = root.findViewById(R.id.input_progress);
        submitButton = root.findViewById(R.id.btnValiderInput);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is not all digits after trimming is replaced by an empty string, so
                // it is reported as a missing field rather than an invalid number; e.g.
                // "12a456789" yields the required-field error.
                String number = "";
                if (TextUtils.isDigitsOnly((numberInput.getEditText().getText().toString().trim())))
                    number = numberInput.getEditText().getText().toString().trim();

                if (validateNumber(number))
                    requestVoucher(number);
            }
        });

        Button backButton = root.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Replaces this fragment with the payment menu and records the step on the back
                // stack, so a back press returns here.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction().addToBackStack(null);
                transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
                transaction.commit();
            }
        });

        return root;
    }

    /**
     * Sets or clears the error shown under the input and returns whether the number may be sent.
     * Empty input gives the required-field error, and any length other than 9 gives the
     * invalid-number error: "12345678" fails and "123456789" passes. Passing null clears an
     * earlier error.
     */
    private boolean validateNumber(String number) {
        if (number.isEmpty()) {
            numberInput.setError(getString(R.string.field_required));
            return false;
        } else if (number.length() != 9) {
            numberInput.setError(getString(R.string.invalid_phone_number));
            return false;
        } else {
            numberInput.setError(null);
            return true;
        }
    }
}
