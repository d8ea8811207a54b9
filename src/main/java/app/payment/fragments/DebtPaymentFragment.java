/*
 * Lets the user enter a 9-digit number and submit it to a debt-payment endpoint. The URL and the
 * Basic-auth credentials are read from Firebase Remote Config. onCreateView reads the config,
 * binds the views and wires the pay and back buttons. A pay tap validates the number and calls
 * requestPayment, which locks the button and queues a Volley POST with an empty bill-reference
 * field. The callbacks unlock the button and either open payFactureDetteActivity with the client
 * and amount from the reply, or report the server's message or a failure in a snackbar.
 */
package app.payment.fragments;

import android.app.Activity;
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

import dz.algerietelecom.rd.e_paiement.Activities.payFactureDetteActivity;
import dz.algerietelecom.rd.e_paiement.R;

import java.util.HashMap;
import java.util.Map;

import network.FormPostRequest;
import org.json.JSONException;
import org.json.JSONObject;
import localization.LanguageProvider;
import network.VolleySingleton;

public class DebtPaymentFragment extends Fragment {

    /**
     * Kept from onAttach so the response callbacks can build the Intent and reach the Volley queue
     * and the input method service.
     */
    private Context context;
    private String language;
    /**
     * Set in onCreateView from Remote Config. requestPayment and getHeaders depend on these values
     * being loaded before the pay button is used.
     */
    private String urlPayment;
    private String apiUser;
    private String apiPass;
    private Button payButton;
    private ProgressBar progressBar;
    /**
     * invoiceLayout is bound to the et_ticket view of this layout. Its text is never read; the
     * request always sends an empty reference.
     */
    private TextInputLayout numberLayout, invoiceLayout;

    public DebtPaymentFragment() {
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debt_payment, container, false);
        // A fresh read happens on every view creation, so the endpoint follows whatever Remote
        // Config values are active at that moment.
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        urlPayment = firebaseRemoteConfig.getString("URL_dette_paiement");
        language = new LanguageProvider(requireContext()).getLanguage();
        apiUser = firebaseRemoteConfig.getString("API_USER");
        apiPass = firebaseRemoteConfig.getString("API_PASS");

        numberLayout = view.findViewById(R.id.et_number);
        invoiceLayout = view.findViewById(R.id.et_ticket);

        // Long presses on the input fields are consumed on SM-J810 devices
        if (Build.MODEL.toLowerCase().startsWith("sm-j810")) {
            // The model prefix is compared in lowercase, so upper-case model strings match too.
            // Returning true marks each long press as handled, so the fields' default long-press
            // action does not start.
            numberLayout.getEditText().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            invoiceLayout.getEditText().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
        }

        progressBar = view.findViewById(R.id.progressBar);
        payButton = view.findViewById(R.id.btn_pay);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text containing any non-digit is replaced by "", so validateNumber reports it as
                // empty, not as a wrong length. Blank input also stays "".
                String number = "";
                if (TextUtils.isDigitsOnly(numberLayout.getEditText().getText().toString().trim())) {
                    number = numberLayout.getEditText().getText().toString().trim();
                }
                if (validateNumber(number)) {
                    // An empty string is passed as the reference, and it ends up in the Intent's
                    // EXTRA_N_FACTURE.
                    requestPayment(number, "");
                }
            }
        });

        Button backButton = view.findViewById(R.id.btn_payment_menu);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the container with a fresh menu fragment tagged "fMain". Because the
                // transaction is on the back stack, the back key brings this screen back.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction().addToBackStack(null);
                transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
                transaction.commit();
            }
        });

        return view;
    }

    /**
     * The button stays disabled and the spinner visible from this call until a listener fires, so
     * a pending payment cannot be sent twice by repeated taps.
     */
    private void requestPayment(String number, String ticket) {
        payButton.setAlpha(0.5f);
        payButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        hideKeyboard(context, getView());

        FormPostRequest stringRequest = new FormPostRequest(Request.Method.POST, urlPayment,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // If the user has left the screen before the reply arrives, nothing is
                        // done, since getString and the views need an attached fragment.
                        if (isAdded()) {
                            payButton.setAlpha(1f);
                            payButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Success means "succes" equals the string "1". Any other value
                                // uses the server's "message", and a missing key raises
                                // JSONException, caught below.
                                String succes = jsonObject.getString("succes");
                                String message = "";
                                if (succes.equals("1")) {
                                    // The next screen receives the reply's client id and amount
                                    // plus the number the user entered.
                                    Intent intent = new Intent(context, payFactureDetteActivity.class);
                                    String ncli = jsonObject.getString("ncli");
                                    String montant = jsonObject.getString("montant");
                                    intent.putExtra("EXTRA_NCLI", ncli);
                                    intent.putExtra("EXTRA_MONTANT", montant);
                                    intent.putExtra("EXTRA_ND", number);
                                    intent.putExtra("EXTRA_N_FACTURE", ticket);
                                    startActivity(intent);
                                } else {
                                    message = jsonObject.getString("message");
                                    // Capitalises only the first letter: "unknown number" becomes
                                    // "Unknown number". An empty message throws
                                    // StringIndexOutOfBoundsException and falls into the generic
                                    // failure branch.
                                    message = message.substring(0, 1).toUpperCase()
                                            + message.substring(1);
                                    if (getView() != null) {
                                        final Snackbar snackbar = Snackbar.make(getView(), message,
                                                Snackbar.LENGTH_INDEFINITE);
                                        snackbar.setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                snackbar.dismiss();
                                            }
                                        }).show();
                                    }
                                }
                            } catch (JSONException | StringIndexOutOfBoundsException e) {
                                // Covers malformed JSON, missing keys and an empty message. All of
                                // them show request_fail in an indefinite snackbar.
                                e.printStackTrace();
                                if (getView() != null) {
                                    final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.request_fail), Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                        }
                                    }).show();
                                }
                                Log.d("payFactureFragment", e.getMessage());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors, timeouts and error statuses all reach this listener
                        // alike. After restoring the button it shows the same no-connection
                        // message.
                        if (isAdded()) {
                            payButton.setAlpha(1f);
                            payButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Log.d("payFactureFragment", "no connexion");
                            if (getView() != null) {
                                Snackbar.make(getView(), getString(R.string.noInternetConnexion), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ndco20", number);
                params.put("nfactco20", "");
                params.put("validerco20", "Confirmer");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // The header is "Basic " plus Base64 of "user:pass"; for example "a:b" gives
                // "Basic YTpi". NO_WRAP avoids the trailing newline that Base64.DEFAULT would add
                // to the header.
                Map<String, String> headers = new HashMap<>();
                String auth = "Basic "
                        + Base64.encodeToString(
                        String.format("%s:%s", apiUser, apiPass).getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // The request is queued on the shared VolleySingleton queue, and the outcome is delivered
        // later to the listeners.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Hides the soft keyboard attached to view's window. requestPayment passes getView(), which is
     * non-null while the pay button is on screen.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The input is already "" or digits only. Exactly 9 characters pass: "12345678" gets
     * bad9Number and "123456789" clears the error.
     */
    private boolean validateNumber(String numberInput) {
        if (numberInput.isEmpty()) {
            numberLayout.setError(getString(R.string.fieldEmpty));
            return false;
        } else if (numberInput.length() != 9) {
            numberLayout.setError(getString(R.string.bad9Number));
            return false;
        } else {
            numberLayout.setError(null);
            return true;
        }
    }

}
