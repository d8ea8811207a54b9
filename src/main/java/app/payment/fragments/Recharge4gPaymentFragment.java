/*
 * Takes a 12-digit number and an amount chosen in a spinner, and starts a 4G recharge through one
 * of two POST endpoints read from Remote Config. The dahabia button posts to rechargeUrl and, on
 * success, opens goldPayActivity with the returned URL and transaction number. The satim button
 * posts to satimUrl with an extra language field and, on success, hands the returned URL to an
 * ACTION_VIEW intent. Both handlers run validateNumber and checkTermsAccepted first. Each request
 * disables its own button through toggleButtonEnabled and shows the shared progress bar until a
 * callback, while the fragment is still added, restores them. Server refusals and unreadable
 * replies are shown in Snackbars.
 */
package app.payment.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dz.algerietelecom.rd.e_paiement.Activities.goldPayActivity;
import dz.algerietelecom.rd.e_paiement.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import localization.LanguageProvider;
import network.VolleySingleton;
import network.FormPostRequest;

public class Recharge4gPaymentFragment extends Fragment {

    /**
     * Both buttons are kept as fields so each request's callbacks can re-enable the same button
     * that started it.
     */
    private LinearLayout dahabiaButton;
    private LinearLayout satimButton;
    /**
     * Reset to "" on each tap and filled only when the trimmed input is all digits, so stale input
     * from an earlier tap is never sent.
     */
    private String dahabiaNumber;
    private String satimNumber;
    private TextInputLayout numberInput;
    /**
     * Set in onCreateView; dahabia requests go to rechargeUrl and satim requests go to satimUrl.
     */
    private String rechargeUrl;
    private String satimUrl;
    private String apiUser;
    private String apiPass;
    /**
     * Cached in onCreateView and read by getLang to build the satim request's langue field.
     */
    private String language;
    /**
     * Set only by the spinner listener from the selected position and sent as montant_4gco20 by
     * both requests.
     */
    private String selectedAmount;
    private ProgressBar progressBar;
    /**
     * Set in onAttach and used for the keyboard call, the goldPayActivity Intent and the request
     * queue.
     */
    private Context context;
    private CheckBox termsCheckBox;
    public Recharge4gPaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach so the callbacks and request code can use it without
        // needing a view.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_4gpayment, container, false);
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        rechargeUrl = mFirebaseRemoteConfig.getString("URL_Paie4gRecharge_new");

        language  = new LanguageProvider(requireContext()).getLanguage();

        satimUrl = mFirebaseRemoteConfig.getString("URL_Paie4gRecharge_satim");
        apiUser = mFirebaseRemoteConfig.getString("API_USER");
        apiPass = mFirebaseRemoteConfig.getString("API_PASS");

        TextView link = rootView.findViewById(R.id.txt_termcondi);
        link.setClickable(true);
        // LinkMovementMethod is what passes taps to the link spans in the terms text, so the links
        // inside it open when touched.
        link.setMovementMethod(LinkMovementMethod.getInstance());

        termsCheckBox = rootView.findViewById(R.id.check_terms);
        numberInput = rootView.findViewById(R.id.recharge4gNumberInput);
        // Build.MODEL is lower-cased so "SM-J810..." also matches.
        if (Build.MODEL.toLowerCase().startsWith("sm-j810")){

            // Returning true consumes the long press, so on these models the field's selection and
            // paste menu does not open.
            numberInput.getEditText().setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return true;
                        }
                    }
            );
        }

        progressBar = rootView.findViewById(R.id.recharge4gProgressBar);
        Spinner spinner = rootView.findViewById(R.id.montant_spinner);
        // Labels come from the montant_spinner array resource, but the switch below maps the
        // position, not the label text, to the amount that is sent.
        ArrayAdapter adapter = new ArrayAdapter(rootView.getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.montant_spinner));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // Each position maps to one amount: 0 gives 500, 1 gives 1000, 2 gives 1500, 3
                // gives 2500, 4 gives 3500, 5 gives 6500, 6 gives 100 and 7 gives 200. Picking the
                // fourth item therefore sends "2500". A position above 7 leaves selectedAmount
                // unchanged, and reordering the array changes which amount each label sends.
                switch (position){
                    case 0:
                        selectedAmount = "500";
                        break;
                    case 1:
                        selectedAmount = "1000";
                        break;
                    case 2:
                        selectedAmount = "1500";
                        break;
                    case 3:
                        selectedAmount = "2500";
                        break;
                    case 4:
                        selectedAmount = "3500";
                        break;
                    case 5:
                        selectedAmount = "6500";
                        break;
                    case 6:
                        selectedAmount = "100";
                        break;
                    case 7:
                        selectedAmount = "200";
                        break;
                }
            }

            // Left empty, so selectedAmount keeps its previous value when the selection is
            // cleared.
            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        Button button = rootView.findViewById(R.id.back4g_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // addToBackStack(null) lets Back undo this swap; a new PaymentMenuFragment is
                // built on each tap.
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_container, new PaymentMenuFragment(), "fMain");
                transaction.commit();
            }
        });



        dahabiaButton = rootView.findViewById(R.id.dahabiaco20);
        dahabiaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset on each tap so a number validated earlier is not reused when the field now
                // holds non-digits; inner spaces also leave it empty.
                dahabiaNumber = "";
                if (TextUtils.isDigitsOnly(numberInput.getEditText().getText().toString().trim())) {
                     dahabiaNumber = numberInput.getEditText().getText().toString().trim();
                }

                // The non-short-circuit | evaluates both checks, so one tap reports an invalid
                // number and unchecked terms together.
                if (!validateNumber(dahabiaNumber) | !checkTermsAccepted(rootView)) {
                    return;
                }
                // selectedAmount is read at tap time, so the request carries whatever amount the
                // spinner last reported.
                startDahabiaPayment(dahabiaNumber, selectedAmount);
            }

        });

        satimButton = rootView.findViewById(R.id.satimco20);
        satimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satimNumber = "";
                if (TextUtils.isDigitsOnly(numberInput.getEditText().getText().toString().trim())) {
                   satimNumber = numberInput.getEditText().getText().toString().trim();
                }

                if (!validateNumber(satimNumber) | !checkTermsAccepted(rootView)) {
                    return;
                }
                startSatimPayment(satimNumber, selectedAmount);
            }

        });
        return rootView;
    }

    /**
     * The button is flipped to disabled before the request, and each callback that passes isAdded()
     * flips it back once. Disabling blocks a second tap while the request is in flight.
     */
    private void startDahabiaPayment(String number, String montant) {
        // getView() stands in for a stored root view here, since this fragment keeps none in a
        // field.
        InternetPaymentFragment.hideKeyboard(context, getView());
        toggleButtonEnabled(dahabiaButton);
        // The progress bar is shared by both buttons and is hidden again by whichever callback
        // runs.
        progressBar.setVisibility(View.VISIBLE);

        FormPostRequest stringRequest = new FormPostRequest(Request.Method.POST, rechargeUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // If isAdded() is false, the callback returns before touching any view, leaving
                        // the button and progress bar as they are.
                        if (!isAdded()) return;
                        toggleButtonEnabled(dahabiaButton);
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only the exact string "1" in "succes" counts as success.
                            // goldPayActivity then receives the server's URL and num_transaction
                            // plus the fixed category "4G"; a missing key throws JSONException and
                            // shows the generic error instead.
                            if (jsonObject.getString("succes").equals("1")) {

                                Intent intent = new Intent(context, goldPayActivity.class);
                                intent.putExtra("EXTRA_URL", jsonObject.getString("URL"));
                                intent.putExtra("EXTRA_num_transaction", jsonObject.getString("num_transaction"));
                                intent.putExtra("EXTRA_payment_cat", "4G");
                                startActivity(intent);


                            } else {
                                String stringMes = jsonObject.getString("message");
                                // Capitalises the first character, so "solde insuffisant" becomes
                                // "Solde insuffisant". An empty message throws
                                // StringIndexOutOfBoundsException, which the catch below turns
                                // into the generic error.
                                String message = stringMes.substring(0, 1).toUpperCase() + stringMes.substring(1);
                                if (getView() != null) {
                                    final Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
                                    // Lets a long server message wrap onto up to three lines in
                                    // the bar.
                                    snackbar.setTextMaxLines(3);
                                    snackbar.setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            snackbar.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        } catch (JSONException | StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            if (getView() != null) {
                                // LENGTH_INDEFINITE keeps the generic error on screen until OK is
                                // tapped.
                                final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.string_error), Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snackbar.dismiss();
                                    }
                                }).show();
                            }
                            Log.d("Paie4gFragment", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                toggleButtonEnabled(dahabiaButton);
                progressBar.setVisibility(View.GONE);
                Log.d("Paie4gFragment", "no connexion");
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.connexion), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("Authorization", "Basic " +
                        Base64.encodeToString(String.format("%s:%s", apiUser, apiPass).getBytes(), Base64.NO_WRAP));
                return headerParams;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Same form fields as the satim request, except that this one sends dahabiaco20
                // and no langue field.
                params.put("nd_4gco20", number);
                params.put("montant_4gco20", montant);

                params.put("dahabiaco20", "Confirmer");
                return params;
            }

        };

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
    /**
     * Flips enabled and alpha together: an enabled button becomes disabled at 0.5 alpha, and a
     * disabled one returns to full alpha. Because it toggles rather than sets a state, each
     * request must call it exactly twice, once before sending and once in the callback that runs.
     * An extra call would leave the button in the wrong state.
     */
    private void toggleButtonEnabled(LinearLayout button) {
        if (button.isEnabled()) {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        } else {
            button.setAlpha(1);
            button.setEnabled(true);
        }
    }

    /**
     * Expects the digits-only string from a click handler. "" gives empty_field, any length other
     * than 12 gives invalid_ndd, and exactly 12 digits clear the error and pass; "213123456789"
     * passes and "0123456789" (10 digits) fails.
     */
    private boolean validateNumber(String number) {
        if (number.isEmpty()) {
            numberInput.setError(getString(R.string.empty_field));
            return false;
        } else if (number.length() != 12) {
            numberInput.setError(getString(R.string.invalid_ndd));
            return false;
        } else {
            numberInput.setError(null);
            return true;
        }
    }
    /**
     * Only "ar" is kept; any other language code, such as "en", is sent as "fr".
     */
    private String getLang(){
        return language.equals("ar")?"ar":"fr";
    }

    private void startSatimPayment(String number, String montant) {
        InternetPaymentFragment.hideKeyboard(context, getView());
        toggleButtonEnabled(satimButton);
        progressBar.setVisibility(View.VISIBLE);

        FormPostRequest stringRequest = new FormPostRequest(Request.Method.POST, satimUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        toggleButtonEnabled(satimButton);
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Re-decodes the body: each char is turned back into one byte through
                            // ISO-8859-1, then the bytes are read as UTF-8. A body that was
                            // decoded as Latin-1 therefore shows multi-byte characters, such as
                            // Arabic text, correctly.
                            String strSatimResponse = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                            Log.d("Paie4gFragment", "onResponse: " + strSatimResponse);
                            JSONObject jsonObject = new JSONObject(strSatimResponse);
                            if (jsonObject.getString("succes").equals("1")) {
                                // On success, the returned URL is opened with ACTION_VIEW in
                                // whichever installed app handles the link, instead of an activity
                                // of this app.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(jsonObject.getString("URL"))));
                            } else {
                                String message;
                                // The language is read again from LanguageProvider rather than
                                // from the cached field. messageAR is used for "ar" and message
                                // otherwise, and a missing key throws JSONException.
                                if(new LanguageProvider(requireContext()).getLanguage().equals("ar")){
                                    message = jsonObject.getString("messageAR");
                                }else  {
                                    message = jsonObject.getString("message");
                                }

                              // Same capitalisation as the dahabia path; an empty message throws
                              // StringIndexOutOfBoundsException and falls to the generic error.
                              message = message.substring(0, 1).toUpperCase() + message.substring(1);

                                if (getView() != null) {
                                    final Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
                                    snackbar.setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            snackbar.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        } catch (JSONException | StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            if (getView() != null) {
                                final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.string_error), Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snackbar.dismiss();
                                    }
                                }).show();
                            }
                            Log.d("Paie4gFragment", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                toggleButtonEnabled(satimButton);
                progressBar.setVisibility(View.GONE);
                // Logs the Volley error's text before telling the user that the connection failed.
                Log.d("Paie4gFragment", error.toString());
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.connexion), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("Authorization", "Basic " +
                        Base64.encodeToString(String.format("%s:%s", apiUser, apiPass).getBytes(), Base64.NO_WRAP));
                return headerParams;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("nd_4gco20", number);
                params.put("montant_4gco20", montant);
                params.put("satimco20", "Confirmer");
                // Only the satim request sends langue; its value is "ar" or "fr", as returned by
                // getLang.
                params.put("langue", getLang());

                return params;
            }

        };
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Returns true only when the box is checked. Otherwise it shows acceptTerms when getView() is
     * non-null and returns false. The view argument is not read.
     */
    private boolean checkTermsAccepted(View view) {
        if (termsCheckBox.isChecked()) {
            return true;
        } else {
            if (getView() != null) {
                final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.acceptTerms), Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                }).show();
            }

        }
        // Reached only from the unchecked branch, because the checked branch has already returned
        // true.
        return false;
    }
}
