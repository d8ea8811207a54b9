/*
 * Reads the endpoint and basic-auth credentials from remote config, and the number, client number
 * and type from the launching Intent. When confirm is pressed with a non-empty code, it posts them
 * as a form through the shared Volley queue. A JSON reply whose "succes" is "1" passes the
 * recharge number, processing date, transaction number and payment category to
 * ResultTicketActivity and closes this screen. Any other value shows the server's message, and a
 * failed request shows a disconnected notice. The confirm button is disabled and the progress bar
 * shown from each send until its reply or error arrives.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dz.algerietelecom.rd.e_paiement.R;
import network.FormPostRequest;
import network.VolleySingleton;

/**
 * Second step of the internet voucher: posts the voucher code for the number found by
 * TicketInternetFragment and opens ResultTicketActivity on success. ticket4gActivity changes only
 * the protected fields below.
 */
public class ticketInternetActivity extends BaseActivity {

    /**
     * Field initializers run before a subclass constructor body, so ticket4gActivity's assignments
     * replace these four values before onCreate reads any of them.
     */
    protected String urlKey = "URL_voucher_internet_new";
    /**
     * The Intent extra that holds the number that is shown and posted.
     */
    protected String numberExtra = "EXTRA_ND";
    /**
     * The form field name the number is posted under.
     */
    protected String numberField = "ndco20";
    /**
     * Passed on unchanged as EXTRA_payment_cat to ResultTicketActivity.
     */
    protected String paymentCategory = "internet";

    private ProgressBar progressBar;
    private Button confirmButton;
    private TextInputLayout ticketLayout;
    /**
     * Set once in onCreate from remote config. FirebaseRemoteConfig.getString gives an empty
     * string for a key it has no value for.
     */
    private String voucherUrl;
    private String apiUser;
    private String apiPassword;
    /**
     * These three stay null when the launching Intent carries no extras.
     */
    private String number;
    private String clientNumber;
    private String type;

    /**
     * LENGTH_INDEFINITE keeps the message on screen until the user taps OK.
     */
    private void showMessage(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        }).show();
    }

    private void sendTicket(final String ticket) {
        // Progress is shown and the button disabled before queuing, so a second tap cannot queue a
        // duplicate while this request is pending.
        progressBar.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        // Volley delivers both listeners on the main thread, so they can touch the views directly.
        FormPostRequest ticketRequest = new FormPostRequest(Request.Method.POST, voucherUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The form is made usable again before parsing, so a rejected code or a parse
                // failure leaves it ready for another try.
                confirmButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException when "succes" is missing, which lands in the
                    // catch below.
                    if (jsonObject.getString("succes").equals("1")) {
                        Intent mIntent = new Intent(getApplicationContext(), ResultTicketActivity.class);
                        mIntent.putExtra("EXTRA_NCLI", clientNumber);
                        mIntent.putExtra("EXTRA_num_recharge", jsonObject.getString("num_recharge"));
                        mIntent.putExtra("EXTRA_date_traitement", jsonObject.getString("date_traitement"));
                        mIntent.putExtra("EXTRA_num_transaction", jsonObject.getString("num_transaction"));
                        mIntent.putExtra("EXTRA_payment_cat", paymentCategory);
                        startActivity(mIntent);
                        // Finishing removes this screen, so Back from the receipt does not return
                        // to the code form.
                        finish();
                    } else {
                        // Only the first letter is upper-cased; for example "ticket invalide" is
                        // shown as "Ticket invalide".
                        showMessage(jsonObject.getString("message").substring(0, 1).toUpperCase()
                                + jsonObject.getString("message").substring(1));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks an expected key, gets the generic
                    // problem message.
                    showMessage(getString(R.string.problem_occured));
                    Log.d("ticketInternetActivity", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports connection failures and non-2xx statuses here, and all of them
                // get the same disconnected notice.
                progressBar.setVisibility(View.GONE);
                confirmButton.setEnabled(true);
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.disconnected), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }) {
            // The header is built again for each request from the values read in onCreate. For
            // example, user "a" and password "b" give "a:b", which is sent as "Basic YTpi".
            @Override
            public Map getHeaders() {
                Map headers = new HashMap<String, String>();
                String authString = String.format("%s:%s", apiUser, apiPassword);
                // NO_WRAP keeps the Base64 text on one line, since a header value cannot contain a
                // line break.
                String encodedAuthString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + encodedAuthString);
                return headers;
            }

            // StringRequest form-encodes this map into the POST body. Only the number's field name
            // depends on the subclass.
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put(numberField, number);
                params.put("nclico20", clientNumber);
                params.put("typeco20", type);
                params.put("ticketco20", ticket);
                params.put("rechargerco20", "Confirmer");
                return params;
            }
        };
        // The shared queue runs the request in the background, and the listeners above receive the
        // outcome later.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(ticketRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // urlKey already holds the subclass's value at this point, because construction finished
        // before onCreate.
        voucherUrl = mFirebaseRemoteConfig.getString(urlKey);
        apiUser = mFirebaseRemoteConfig.getString("API_USER");
        apiPassword = mFirebaseRemoteConfig.getString("API_PASS");

        Bundle extras = getIntent().getExtras();
        // Without extras the fields stay null and the number view shows nothing.
        if (extras != null) {
            number = extras.getString(numberExtra);
            clientNumber = extras.getString("EXTRA_NCLI");
            type = extras.getString("EXTRA_TYPE");
        }
        TextView numberTextView = findViewById(R.id.numberTextView);
        numberTextView.setText(number);

        ticketLayout = findViewById(R.id.ticketLayout);
        progressBar = findViewById(R.id.ticketProgressBar);
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a code of only spaces count as empty.
                String ticket = ticketLayout.getEditText().getText().toString().trim();
                if (ticket.isEmpty()) {
                    ticketLayout.setError(getString(R.string.fieldEmpty));
                } else {
                    // A previous empty-field error is cleared before sending.
                    ticketLayout.setError(null);
                    sendTicket(ticket);
                }
            }
        });
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity without finishing this screen.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });
    }

}
