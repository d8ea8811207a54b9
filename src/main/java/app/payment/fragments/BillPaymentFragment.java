/*
 * Lets the user enter a 9-digit number and a bill reference, either typed or filled in by a
 * scanner, and submits them as a POST request to a payment endpoint. The endpoint URL and the
 * Basic-auth credentials come from Firebase Remote Config. onCreateView reads that config, binds
 * the views and wires the listeners. A pay tap validates both fields and then calls
 * requestPayment, which locks the button and queues a Volley request. Its callbacks unlock the
 * button and then either open payFactureActivity with data from the reply or show a snackbar.
 * scannerLauncher writes a scanned reference back into the ticket field, and the back button swaps
 * in PaymentMenuFragment.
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dz.algerietelecom.rd.e_paiement.Activities.payFactureActivity;
import dz.algerietelecom.rd.e_paiement.R;
import dz.algerietelecom.rd.e_paiement.scanner.ScannerActivity;

import java.util.HashMap;
import java.util.Map;

import network.FormPostRequest;
import org.json.JSONException;
import org.json.JSONObject;
import localization.LanguageProvider;
import network.VolleySingleton;

public class BillPaymentFragment extends Fragment {

    /**
     * Saved in onAttach and reused after the view is built: for the payment Intent, the input
     * method service and the Volley queue, including from inside the response callbacks.
     */
    private Context context;
    private String language;
    /**
     * urlPayment, apiUser and apiPass are filled from Remote Config in onCreateView.
     * requestPayment and getHeaders read them when a request is built, so onCreateView must have
     * run first.
     */
    private String urlPayment;
    private String apiUser;
    private String apiPass;
    private Button payButton;
    private ProgressBar progressBar;
    /**
     * numberLayout holds the 9-digit number and ticketLayout the bill reference. The validators
     * set and clear their error text on these layouts.
     */
    private TextInputLayout numberLayout, ticketLayout;

    public BillPaymentFragment() {
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_payment, container, false);
        // The config is read each time the view is created, so a newly activated Remote Config
        // value is picked up the next time this screen is inflated.
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        urlPayment = firebaseRemoteConfig.getString("URL_facture_pay_new");
        language = new LanguageProvider(requireContext()).getLanguage();
        apiUser = firebaseRemoteConfig.getString("API_USER");
        apiPass = firebaseRemoteConfig.getString("API_PASS");

        numberLayout = view.findViewById(R.id.et_number);
        ticketLayout = view.findViewById(R.id.et_ticket);

        // Long presses on the input fields are consumed on SM-J810 devices
        if (Build.MODEL.toLowerCase().startsWith("sm-j810")) {
            // Build.MODEL is lowercased before the prefix test, so a model reported as "SM-J810F"
            // still matches. Returning true from the listener tells Android that the long press
            // was handled, so the field's own long-press action does not start.
            numberLayout.getEditText().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            ticketLayout.getEditText().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
        }

        // Tapping the ticket field's end icon opens the scanner. The scanned value comes back
        // through scannerLauncher.
        ticketLayout.setEndIconOnClickListener(this::openScanner);

        progressBar = view.findViewById(R.id.progressBar);
        payButton = view.findViewById(R.id.btn_pay);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // number stays "" unless the trimmed text is digits only. Input such as "12a"
                // therefore reaches validateNumber as "" and gets the empty-field error, not the
                // length error. Blank input also stays "", because isDigitsOnly("") is true.
                String number = "";
                if (TextUtils.isDigitsOnly(numberLayout.getEditText().getText().toString().trim())) {
                    number = numberLayout.getEditText().getText().toString().trim();
                }
                String ticket = ticketLayout.getEditText().getText().toString().trim();
                // The single & runs both validators even when the first one fails, so both fields
                // show or clear their error on the same tap. With &&, a bad number would leave a
                // stale ticket error in place.
                if (validateNumber(number) & validateTicket(ticket)) {
                    requestPayment(number, ticket);
                }
            }
        });

        Button backButton = view.findViewById(R.id.btn_payment_menu);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addToBackStack records the replacement, so the back key undoes it and returns to
                // this screen. The menu is added under the tag "fMain".
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction().addToBackStack(null);
                transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
                transaction.commit();
            }
        });

        return view;
    }

    /**
     * Expects inputs that have already passed validation. The button is dimmed and disabled and
     * the progress bar shown until one of the two listeners runs, so repeated taps cannot queue a
     * second request while one is pending.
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
                        // A reply can arrive after the fragment has been detached. In that case
                        // getString and the views can no longer be used, so the reply is ignored.
                        if (isAdded()) {
                            payButton.setAlpha(1f);
                            payButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The reply must be JSON with a "succes" key. Only the string "1"
                                // counts as success; any other value takes the message branch. A
                                // missing key throws JSONException, which is handled below.
                                String succes = jsonObject.getString("succes");
                                String message = "";
                                if (succes.equals("1")) {
                                    // On success the reply's ncli and montant are passed on
                                    // together with the number and reference the user entered. The
                                    // button is already re-enabled, so coming back to this screen
                                    // allows another attempt.
                                    Intent intent = new Intent(context, payFactureActivity.class);
                                    String ncli = jsonObject.getString("ncli");
                                    String montant = jsonObject.getString("montant");
                                    intent.putExtra("EXTRA_NCLI", ncli);
                                    intent.putExtra("EXTRA_MONTANT", montant);
                                    intent.putExtra("EXTRA_ND", number);
                                    intent.putExtra("EXTRA_N_FACTURE", ticket);
                                    startActivity(intent);
                                } else {
                                    message = jsonObject.getString("message");
                                    // Upper-cases the first character only, so "invalid reference"
                                    // becomes "Invalid reference". An empty message makes
                                    // substring(0, 1) throw StringIndexOutOfBoundsException, which
                                    // the catch below turns into the generic failure message.
                                    message = message.substring(0, 1).toUpperCase()
                                            + message.substring(1);
                                    if (getView() != null) {
                                        // The view can already be destroyed while the fragment is
                                        // still added, so getView is checked before building the
                                        // snackbar. An indefinite snackbar stays on screen until
                                        // OK is tapped.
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
                                // Reached for malformed JSON, a missing key or an empty server
                                // message. Each case shows request_fail instead of crashing.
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
                        // Every VolleyError lands here, whether it is a network failure, a timeout
                        // or an error status. The button is restored and the same no-connection
                        // message is shown for all of them.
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
            // Three form fields go with the POST: the validated number, the reference and a fixed
            // confirmation value.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ndco20", number);
                params.put("nfactco20", ticket);
                params.put("validerco20", "Confirmer");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Builds standard HTTP Basic auth from "user:pass". For user "a" and password "b",
                // "a:b" encodes to "YTpi" and the header becomes "Basic YTpi". NO_WRAP keeps the
                // Base64 output on one line, because a line break would corrupt the header value.
                Map<String, String> headers = new HashMap<>();
                String auth = "Basic "
                        + Base64.encodeToString(
                                String.format("%s:%s", apiUser,apiPass).getBytes(),
                                Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // The request goes onto the queue shared through VolleySingleton. This method returns
        // immediately, and the result arrives in the listeners above.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Asks the input method service to hide the soft keyboard for the window that holds view. view
     * must be non-null; here it is the fragment's root, which exists while the pay button can be
     * clicked.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * view is the tapped end icon and is not read. The Intent carries EXTRA_SCANNER set to true
     * for ScannerActivity.
     */
    private void openScanner(View view) {
        Intent intent = new Intent(requireContext(), ScannerActivity.class);
        intent.putExtra("EXTRA_SCANNER", true);
        scannerLauncher.launch(intent);
    }

    /**
     * The launcher is created in a field initializer, so registration happens while the fragment
     * is being constructed. AndroidX requires registerForActivityResult to be called before the
     * fragment reaches the CREATED state.
     */
    ActivityResultLauncher<Intent> scannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleResult(result);
                }

                public void handleResult(ActivityResult result) {
                    // A cancelled scan leaves the current ticket text unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // The scanned reference in extra "TICKET" replaces the ticket field's
                        // text. The user still has to tap pay to submit it.
                        String ticket = data.getStringExtra("TICKET");
                        ticketLayout.getEditText().setText(ticket);
                    }
                }
            });

    /**
     * Only emptiness is checked, so any non-blank reference is accepted and a previous error is
     * cleared.
     */
    private boolean validateTicket(String ticketInput) {
        if (ticketInput.isEmpty()) {
            ticketLayout.setError(getString(R.string.fieldEmpty));
            return false;
        } else {
            ticketLayout.setError(null);
            return true;
        }
    }

    /**
     * Receives either "" or a digits-only string, so only emptiness and length need checking.
     * "12345678" (8 characters) gets bad9Number; "123456789" passes and clears any earlier error.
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
