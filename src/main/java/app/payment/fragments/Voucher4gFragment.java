/*
 * Lets the user enter a 12-digit number and request a 4G voucher from an endpoint whose URL and
 * Basic-auth credentials come from Firebase Remote Config. onCreateView loads that config, binds
 * the views and wires the pay and back buttons. A pay tap validates the number, hides the keyboard
 * and calls requestVoucher, which locks the button and queues a Volley POST. The callbacks unlock
 * the button, then either open ticket4gActivity with the type and client id from the reply, or
 * show the server's message or a failure notice in a snackbar.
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

import dz.algerietelecom.rd.e_paiement.Activities.ticket4gActivity;
import dz.algerietelecom.rd.e_paiement.R;

import java.util.HashMap;
import java.util.Map;

import network.FormPostRequest;
import org.json.JSONException;
import org.json.JSONObject;
import network.VolleySingleton;

public class Voucher4gFragment extends Fragment {

    /**
     * Stored in onAttach for later use by requestVoucher and its callbacks: the Intent, the input
     * method service and the Volley queue.
     */
    private Context context;
    /**
     * Read from Remote Config in onCreateView. requestVoucher and getHeaders need them to be
     * loaded before a tap on pay.
     */
    private String urlVoucher;
    private String apiUser;
    private String apiPass;
    private Button payButton;
    private ProgressBar progressBar;
    private TextInputLayout numberLayout;

    public Voucher4gFragment() {
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher4g, container, false);
        // Config values are re-read whenever the view is inflated, so the screen uses the values
        // active at that time.
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        urlVoucher = firebaseRemoteConfig.getString("URL_voucher_4g_new");
        apiUser = firebaseRemoteConfig.getString("API_USER");
        apiPass = firebaseRemoteConfig.getString("API_PASS");

        numberLayout = view.findViewById(R.id.et_msisdn);

        // Long presses on the input field are consumed on SM-J810 devices
        if (Build.MODEL.toLowerCase().startsWith("sm-j810")) {
            // The model check is case-insensitive through toLowerCase. A true return consumes the
            // long press, so the field's default long-press action does not run.
            numberLayout.getEditText().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
        }

        progressBar = view.findViewById(R.id.progressBar4g);
        payButton = view.findViewById(R.id.btn_pay);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anything other than pure digits becomes "", so validateNumber shows the
                // empty-field error for input like "21355a". Blank text also stays "".
                String number = "";
                if (TextUtils.isDigitsOnly(numberLayout.getEditText().getText().toString().trim())) {
                    number = numberLayout.getEditText().getText().toString().trim();
                }
                if (validateNumber(number)) {
                    try {
                        // getCurrentFocus returns null when no view has focus, and the resulting
                        // exception is caught and logged. The voucher request still goes out
                        // either way.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ticket4gFragment", e.getMessage());
                    }
                    requestVoucher(number);
                }
            }
        });

        Button backButton = view.findViewById(R.id.btn_payment_menu);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps in a new PaymentMenuFragment tagged "fMain". The back-stack entry lets the
                // back key return to this screen.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction().addToBackStack(null);
                transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
                transaction.commit();
            }
        });

        return view;
    }

    /**
     * Expects a validated 12-digit number. Dimming and disabling the button until a listener runs
     * keeps repeated taps from sending duplicate requests.
     */
    private void requestVoucher(String number) {
        payButton.setAlpha(0.5f);
        payButton.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);

        // The keyboard hide is wrapped in a try so that a missing focused view or activity only
        // logs an error and does not stop the request.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ticket4gFragment", e.getMessage());
        }


        FormPostRequest stringRequest = new FormPostRequest(Request.Method.POST, urlVoucher,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply may come after the fragment has been detached; it is then
                        // ignored, because getString and the views need an attached fragment.
                        if (isAdded()) {
                            payButton.setAlpha(1f);
                            payButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only "succes" equal to "1" opens the next screen. A missing key
                                // raises JSONException and goes to the catch.
                                String succes = jsonObject.getString("succes");
                                String message = "";
                                if (succes.equals("1")) {
                                    Intent intent = new Intent(context, ticket4gActivity.class);
                                    // On success the reply's "type" and "ncli" are forwarded
                                    // together with the number the user typed.
                                    String paymentType = jsonObject.getString("type");
                                    String ncli = jsonObject.getString("ncli");
                                    intent.putExtra("EXTRA_TYPE", paymentType);
                                    intent.putExtra("EXTRA_NCLI", ncli);
                                    intent.putExtra("EXTRA_MSISDN", number);
                                    startActivity(intent);
                                } else {
                                    message = jsonObject.getString("message");
                                    // Upper-cases the first character: "number not found" becomes
                                    // "Number not found". An empty message throws
                                    // StringIndexOutOfBoundsException and shows the generic
                                    // failure instead.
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
                                // Malformed JSON, missing keys and an empty message all end here
                                // and show request_fail until OK is tapped.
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
                                Log.d("ticket4gFragment", e.getMessage());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every VolleyError, from connectivity loss to an error status, is
                        // reported with the same noInternetConnexion text once the button is
                        // restored.
                        if (isAdded()) {
                            payButton.setAlpha(1f);
                            payButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Log.d("ticket4gFragment", "No connexion");
                            if (getView() != null) {
                                Snackbar.make(getView(), R.string.noInternetConnexion, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("nd_4gco20", number);
                params.put("dahabiaco20", "Confirmer");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Standard Basic auth over "user:pass": with "a" and "b" the header is "Basic
                // YTpi". NO_WRAP keeps the encoded value on a single line.
                Map<String, String> headers = new HashMap<>();
                String auth = "Basic "
                        + Base64.encodeToString(
                                String.format("%s:%s", apiUser,apiPass).getBytes(),
                                Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // Queued on the shared VolleySingleton queue. The outcome arrives later in the listeners
        // above.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * The input is "" or digits only, so just emptiness and length are checked. Exactly 12
     * characters pass, and an 11-digit entry gets bad4gNumber.
     */
    private boolean validateNumber(String numberInput) {
        if (numberInput.isEmpty()) {
            numberLayout.setError(getString(R.string.fieldEmpty));
            return false;
        } else if (numberInput.length() != 12) {
            numberLayout.setError(getString(R.string.bad4gNumber));
            return false;
        } else {
            numberLayout.setError(null);
            return true;
        }
    }

}
