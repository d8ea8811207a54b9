/*
 * Shows the result of a payment and turns it into a saved PDF receipt. On creation it reads a
 * transaction number and a payment category from the launching intent, and picks a remote-config
 * endpoint and labels for that category. It then posts the number with a Basic auth header and
 * fills either a success table or an error panel from the JSON reply. The filled text views are
 * the shared state for later steps: the download button opens a save dialog, the chosen URI
 * returns through the result launcher, the page is drawn from the views' current text, and a
 * notification opens the file.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dz.algerietelecom.rd.e_paiement.R;
import network.VolleySingleton;
import network.FormPostRequest;

public class ResultActivity extends BaseActivity {

    /**
     * Shows the failure text for all three failure paths: the server's own message, the no-data
     * string for an unreadable reply, and the no-connection string for a request error.
     */
    private TextView errorMessageView;
    /**
     * Read from the "EXTRA_num_transaction" extra; sent as the "num_transco20" form field both on
     * creation and on each refresh, and stays null when the intent has no extras.
     */
    private String transactionNumber;
    /**
     * Chooses endpoint, labels and invoice row in onCreate ("internet", "facture" or "4G") and is
     * also sent as the analytics item category.
     */
    private String paymentCategory;
    /**
     * Prefix of the first cell in the PDF table's value row, set per category.
     */
    private String operationLabel;
    /**
     * Label put before the recharge number in the PDF's payment lines: "MSISDN" for 4G, a
     * phone-number label otherwise.
     */
    private String numberLabel;
    /**
     * Set to true only in the "facture" case; it decides whether "nfact" is read from the reply
     * and whether the PDF gets an invoice line.
     */
    private Boolean invoiceVisible;
    private String headerTitle;
    /**
     * One of three remote-config URLs, chosen by category in onCreate and used as the POST target.
     */
    private String endpointUrl;
    /**
     * Remote-config values joined as "user:password" and Base64-encoded into the Authorization
     * header of every receipt request.
     */
    private String apiUser, apiPassword;
    private TextView transactionNumberView;
    private TextView rechargeNumberView;
    private TextView invoiceNumberView;
    private TextView customerNumberView;
    private TextView dateView;
    private TextView timeView;
    private TextView amountView;
    private TextView transactionIdView;
    private TextView authCodeView;
    /**
     * Read by onCreateOptionsMenu; hideRefreshMenu sets it to true and nothing resets it, so once
     * hidden the refresh item stays hidden for this activity instance.
     */
    private boolean menuHidden = false;
    private ProgressBar progressBar;
    /**
     * After each reply or error, one of these two is visible and the other is gone.
     */
    private ConstraintLayout successLayout,errorLayout;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; it receives the outcome of the create-document dialog and passes it to
     * handleSaveResult.
     */
    ActivityResultLauncher<Intent> saveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleSaveResult(result));

    /**
     * Posts a notification whose tap opens the saved PDF through createViewPdfIntent.
     */
    private void showDownloadNotification(Uri fileUri) {
        String channelID = "123";
        NotificationManager notificationManager;
        // Stays 0 only below API 24; the channel is created only from API 26, where the branch
        // below has already set IMPORTANCE_HIGH, so every created channel is high importance.
        int importance = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //For Android 8.0+

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called on every download; Android leaves an existing channel with the same ID
            // unchanged, so only the first call sets its name and importance.
            notificationManager.createNotificationChannel(new NotificationChannel(channelID, "AtPaiement", importance));
        }

        // The maximum priority matters on devices below API 26, where no channel exists;
        // auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(R.mipmap.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round))
                .setContentTitle("Reçu de paiement")
                .setContentText("Téléchargement terminé")
                .setColor(Color.WHITE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);
        //Handle notification onClick Pending intent to open activity onClick
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23, and newer Android versions require an explicit
        // mutability flag, so it is added whenever available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, createViewPdfIntent(fileUri), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, createViewPdfIntent(fileUri), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //notificationID allows you to update the notification later on.
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * Opens the system "create document" picker for a PDF; the result comes back through
     * saveLauncher, not here.
     */
    private void launchSaveDialog() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        // The suggested file name uses the displayed texts, date as dd-MM-yyyy and time as HH:mm;
        // before a reply arrives these are whatever the layout shows.
        intent.putExtra(Intent.EXTRA_TITLE, "Reçu de paiement " + dateView.getText().toString() + " " + timeView.getText().toString() + ".pdf");
        saveLauncher.launch(intent);
    }

    /**
     * Shows the progress bar, then queues a form POST; Volley calls the listeners below later on
     * the main thread, so this method returns before any view is filled.
     */
    private void loadReceipt(final String transactionNumber) {
        progressBar.setVisibility(View.VISIBLE);
        FormPostRequest request = new FormPostRequest(Request.Method.POST, endpointUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Runs for every reply the server sends, success flag or not, so refresh
                // disappears once any answer arrives; the error listener leaves it visible for
                // retries.
                hideRefreshMenu();
                Log.d("ResultActivity", "onResponse: " + response);
                progressBar.setVisibility(View.GONE);

                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(response);
                    // The flag is compared as the string "1"; any other value, such as "0", takes
                    // the error branch and shows the server's "message".
                    if (responseJson.getString("succes").equals("1")) {
                        successLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        transactionNumberView.setText(responseJson.getString("num_trans"));
                        rechargeNumberView.setText(responseJson.getString("num_recharge"));
                        customerNumberView.setText(responseJson.getString("ncli"));

                        String dt = responseJson.getString("date_traitement");
                        // The server timestamp must match "yyyy-MM-dd HH:mm"; it is split into a
                        // dd-MM-yyyy date and an HH:mm time, both later reused in the file name,
                        // PDF header and footer.
                        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                        // A timestamp in another format throws ParseException, caught at the end,
                        // which only logs it; the success layout and the fields set above stay as
                        // they are.
                        Date date = serverFormat.parse(dt);

                        SimpleDateFormat sdf_date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm", Locale.getDefault());

                        String formatted_date = sdf_date.format(date);
                        String formatted_time = sdf_time.format(date);
                        dateView.setText(formatted_date);
                        timeView.setText(formatted_time);

                        // "nfact" is read only for invoice payments, so replies for the other
                        // categories need not contain it.
                        if (invoiceVisible)
                            invoiceNumberView.setText(responseJson.getString("nfact"));

                        // The " DA" suffix is part of the view text, so the PDF's amount cell and
                        // total line show it as well.
                        amountView.setText(String.format("%s DA", responseJson.getString("montant")));

                        transactionIdView.setText(
                                responseJson.getString("num_trans_d"));

                        authCodeView.setText(
                                responseJson.getString("auth_code_d"));


                        // A "Payment" analytics event is logged only on this success path, tagged
                        // with the category from the intent.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GoldPay");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentCategory);
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Payment", bundle);

                    } else {
                        successLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        // Upper-cases only the first character, e.g. "transaction introuvable"
                        // becomes "Transaction introuvable"; the rest of the message is kept as
                        // sent.
                        final String upperCaseMessage = responseJson.getString("message").substring(0, 1).toUpperCase() + responseJson.getString("message").substring(1);
                        errorMessageView.setText(upperCaseMessage);
                    }
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    // Reached when the reply is not JSON, lacks a key read above or has an empty
                    // message; the snackbar stays until the user taps OK.
                    e.printStackTrace();
                    successLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    String errorMessage = getString(R.string.result_page_no_data);
                    errorMessageView.setText(errorMessage);
                    // Created on the activity's root content view.
                    final Snackbar snack = Snackbar.make(findViewById(android.R.id.content), getString(R.string.result_page_no_data), Snackbar.LENGTH_INDEFINITE);
                    snack.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snack.dismiss();
                        }
                    }).show();
                    Log.d("ResultActivity", e.getMessage());
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on a timeout, a connection failure or an HTTP error status; menuHidden
                // is not touched, so the refresh item stays available.
                progressBar.setVisibility(View.GONE);

                successLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                String errorMessage = getString(R.string.result_page_no_connexion);
                errorMessageView.setText(errorMessage);
                Log.d("ResultActivity", "no connexion");
                // Unlike the unreadable-reply case, this snackbar dismisses itself after the long
                // duration; its action has no listener.
                Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                String creds = String.format("%s:%s", apiUser, apiPassword);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }


            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("num_transco20", transactionNumber);
                params.put("validerADSLco20", "");
                return params;
            }

        };

        // The shared request queue runs the request off the main thread.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {
        // Opens MainActivity without calling super, so the default back handling does not run.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // getString returns the last activated remote-config values, so these URLs and credentials
        // come from whatever configuration the app activated earlier.
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        final String endpoint_ADSL = firebaseRemoteConfig.getString("URL_return_facture_new");
        final String endpoint_INTERNET = firebaseRemoteConfig.getString("URL_return_internet_new");
        final String endpoint_LTE = firebaseRemoteConfig.getString("URL_return_lte_new");
        apiUser = firebaseRemoteConfig.getString("API_USER");
        apiPassword = firebaseRemoteConfig.getString("API_PASS");
        transactionNumberView = findViewById(R.id.transaction_number_view);
        TextView number_view = findViewById(R.id.number_view);
        rechargeNumberView = findViewById(R.id.recharge_number_view);
        customerNumberView = findViewById(R.id.customer_number_view);
        dateView = findViewById(R.id.date_view);
        timeView = findViewById(R.id.time_view);
        amountView = findViewById(R.id.amount_view);
        transactionIdView = findViewById(R.id.transaction_id_view);
        authCodeView = findViewById(R.id.auth_code_view);
        invoiceNumberView = findViewById(R.id.invoice_number_view);
        TableRow invoiceNumberRow = findViewById(R.id.invoice_number_row);
        TextView titleView = findViewById(R.id.title_view);
        errorMessageView = findViewById(R.id.error_view);
        successLayout = findViewById(R.id.success_layout);
        errorLayout = findViewById(R.id.error_layout);
        progressBar = findViewById(R.id.progress_bar);


        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            transactionNumber = bundle.getString("EXTRA_num_transaction");
            paymentCategory = bundle.getString("EXTRA_payment_cat");
        }
        Log.d("ResultActivity", "onCreate: " + transactionNumber);
        // An unmatched or missing category leaves endpointUrl, headerTitle, the labels and
        // invoiceVisible unset.
        if (paymentCategory != null) {
            switch (paymentCategory) {
                case "internet":
                    endpointUrl = endpoint_INTERNET;
                    invoiceNumberRow.setVisibility(View.GONE);
                    invoiceVisible = false;
                    number_view.setText(getResources().getString(R.string.number_label));
                    numberLabel = "N° de téléphone";
                    headerTitle = getString(R.string.internet_page_header_title);
                    operationLabel = "Recharge Internet";

                    break;
                case "facture":
                    endpointUrl = endpoint_ADSL;
                    invoiceNumberRow.setVisibility(View.VISIBLE);
                    invoiceVisible = true;
                    number_view.setText(getResources().getString(R.string.number_label));
                    numberLabel = "N° de téléphone";
                    headerTitle = getString(R.string.adsl_page_header_title);
                    operationLabel = "Paiement des Factures";

                    break;
                case "4G":
                    endpointUrl = endpoint_LTE;
                    invoiceNumberRow.setVisibility(View.GONE);
                    invoiceVisible = false;
                    number_view.setText(getResources().getString(R.string.number_4g_label));
                    numberLabel = "MSISDN";
                    headerTitle = getString(R.string.lte_page_header_title);
                    operationLabel = "Rechargement 4G LTE";
                    break;
            }
        }
        titleView.setText(headerTitle);
        // The request starts right away, before the buttons are wired; a download pressed before
        // the reply draws the PDF from the layout's initial texts.
        loadReceipt(transactionNumber);

        final Button downloadButton = findViewById(R.id.download);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSaveDialog();
            }
        });

        Button emailButton = findViewById(R.id.email);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the e-mail dialog; its Send button only validates the address and hides
                // the dialog when the check passes.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ResultActivity.this);
                AlertDialog dialog;
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_email, null);

                dialogBuilder.setView(dialogView);
                dialogBuilder.setCancelable(true);
                dialog = dialogBuilder.create();

                final TextInputLayout email = dialogView.findViewById(R.id.email_text_view);

                final Button sendEmail = dialogView.findViewById(R.id.send);

                sendEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (validateEmail(email)) {
                            dialog.hide();
                        }
                    }
                });

                dialog.show();
            }
        });

    }

    /**
     * The trailing "\n" lets the result slot into payment_info as its own line; the empty string
     * for the other categories adds no blank line.
     */
    private String buildInvoiceNumberLine() {
        if (invoiceVisible)
            return "N° de facture : " + invoiceNumberView.getText().toString() + "\n";
        else
            return "";
    }

    /**
     * A cancelled picker returns a result code other than RESULT_OK, so nothing is written and no
     * notification appears.
     */
    private void handleSaveResult(ActivityResult result) {
        Intent data;
        if (result.getResultCode() == Activity.RESULT_OK) {
            data = result.getData();
            if (data != null && data.getData() != null) {
                writeReceiptPdf(data.getData());
            }
        }
    }

    /**
     * setFlags replaces all flags, so each branch's intent carries exactly the one flag it sets.
     */
    private Intent createViewPdfIntent(Uri pdfUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // grant the viewing app temporary read access to the document
            Intent intentPdfViewer = new Intent(Intent.ACTION_VIEW);
            intentPdfViewer.setDataAndType(pdfUri, "application/pdf");
            intentPdfViewer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intentPdfViewer;
        } else {
            Intent intentPdfViewer = new Intent(Intent.ACTION_VIEW);
            intentPdfViewer.setDataAndType(pdfUri, "application/pdf");
            intentPdfViewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intentPdfViewer;
        }
    }

    /**
     * Trims the input, then reports an empty field and a malformed address with two different
     * error strings; clearing the error on success removes any earlier message.
     */
    private boolean validateEmail(TextInputLayout emailText) {
        String emailInput = emailText.getEditText().getText().toString().trim();
        String emailRegex = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";

        if (emailInput.isEmpty()) {
            emailText.setError(getString(R.string.invalid_email));
            return false;
        } else if (!emailInput.matches(emailRegex)) {
            emailText.setError(getString(R.string.invalid_email1));
            return false;
        } else {
            emailText.setError(null);
            return true;
        }
    }

    /**
     * Draws a single page from the current view texts; x = 20 is the left margin, and z = 260 is
     * the baseline of the first payment line.
     */
    private void writeReceiptPdf(Uri uri) {
        try {
            int x = 20, z = 260;

            OutputStream outputStream = getContentResolver().openOutputStream(uri);

            PdfDocument document = new PdfDocument();
            // 596 by 842 points is roughly an A4 page, since PdfDocument measures in points (1/72
            // inch).
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(596, 842, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(8);

            // The logo is scaled to 103 wide by 49 high, as scaleBitmap takes height before width,
            // and drawn 160 points from the right edge, 30 points from the top.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.company_logo);
            Paint logoPaint = new Paint();
            logoPaint.setAntiAlias(true);
            logoPaint.setFilterBitmap(true);
            logoPaint.setDither(true);
            canvas.drawBitmap(
                    scaleBitmap(bmp, 49, 103),
                    canvas.getWidth() - 160,
                    30,
                    logoPaint);

            String company_infos = "ACME COMMUNICATIONS\n" +
                    "SPA au capital de 115 000 000 000 DA\n" +
                    "Siège social 1 rue Exemple, 00000 Ville\n" +
                    "RC n° 00 B 0000000 Identification fiscal : 00000000000000000000\n" +
                    "N° article d'imposition 00000000000 NIS 000000000000000";

            Paint companyPaint = new Paint();
            companyPaint.setColor(Color.BLACK);

// parse the text and draw it on the screen
            int y = 40;
            // Each company line is drawn at size 6 and the next baseline moves down by one line
            // height; because y is an int, += truncates that float height on every step.
            for (String line : company_infos.split("\n")) {
                // Specify the typeface and size of the text
                companyPaint.setTextSize(6);
                Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                companyPaint.setTypeface(typeface);

                // Draw the text on the canvas
                canvas.drawText(line, x, y, companyPaint);

                // Update the y position for the next line
                y += companyPaint.descent() - companyPaint.ascent();
            }

            String fact_date = "Fait le " + dateView.getText().toString();
            paint.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned at x = 575, which leaves about the same 20-point margin on the right
            // as x = 20 leaves on the left.
            canvas.drawText(fact_date, 575, 190, paint);

            Paint titlePaint = new Paint();
            titlePaint.setColor(Color.BLACK);
            titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(18);
            // getWidth() / 2 is integer division, 596 / 2 = 298, and the CENTER alignment centres
            // the title on that point.
            canvas.drawText("Reçu de paiement", canvas.getWidth() / 2, 220, titlePaint);

            // Five lines, or six when the invoice line is included.
            String payment_info =
                    "N° du client : " + customerNumberView.getText().toString() + "\n" +
                    numberLabel + " : " + rechargeNumberView.getText().toString() + "\n" +
                            buildInvoiceNumberLine() +
                    "Identification de la transaction : " + transactionIdView.getText().toString() + "\n" +
                    "Code d'autorisation : " + authCodeView.getText().toString();

            paint.setTextAlign(Paint.Align.LEFT);

// parse the text and draw it on the screen
            for (String line : payment_info.split("\n")) {
                // Specify the typeface and size of the text
                paint.setTextSize(10);

                // Draw the text on the canvas
                canvas.drawText(line, x, z, paint);

                // Update the y position for the next line
                z += paint.descent() - paint.ascent();
            }

            // Draw table headers
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // Header row box from y = 300 to 320, spanning the left margin to x = 575.
            canvas.drawRect(x, 300, 575, 320, paint);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            // reference x and y positions of the table columns
            float x1 = 220;
            float y1 = 315;

            canvas.drawText("Recharge pour", x1-180, y1, paint);
            canvas.drawText("N° d'operation", x1 + 18, y1, paint);
            canvas.drawText("Montant", x1 + 196.5f, y1, paint);

            // Draw table values
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // Value row box from y = 320 to 360; its text baseline at 345 sits inside it.
            canvas.drawRect(x, 320, 575, 360, paint);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);

            y1 = 345;
            // The first cell joins the category's operation label with the recharge number.
            canvas.drawText(operationLabel + " : " + rechargeNumberView.getText().toString(), x1 - 180, y1, paint);
            canvas.drawText(transactionNumberView.getText().toString(), x1 + 18, y1, paint);
            canvas.drawText(amountView.getText().toString(), x1 + 196.5f, y1, paint);

            //Draw total value
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // Total row box from y = 360 to 380, with its text right-aligned at 570, five points
            // inside the border.
            canvas.drawRect(x, 360, 575, 380, paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setStyle(Paint.Style.FILL);

            // Draw the text using the drawText() method
            canvas.drawText("Total : " + amountView.getText().toString(), 570, 375, paint);

            //Draw footer
            String footer = "Document généré le "+dateView.getText().toString()+" à "+ timeView.getText().toString() +" - page 1/1";
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            // Baseline at 842 - 20 = 822; the footer shows the processing date and time from the
            // reply rather than the current clock.
            canvas.drawText(footer, 575, canvas.getHeight() - 20, paint);

            // The page must be finished before writeTo, since PdfDocument does not write a page
            // that is still open.
            document.finishPage(page);

            // write the document content, then close the document and the stream, even on error
            try {
                document.writeTo(outputStream);
            } finally {
                document.close();
                outputStream.close();
            }

            // Skipped when writing throws, because the IOException jumps straight to the catch
            // below.
            showDownloadNotification(uri);
        } catch (
                IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches the bitmap independently on each axis, e.g. a 206 by 98 image scaled to width 103
     * and height 49 uses factors 0.5 and 0.5; note the height parameter comes first.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight, int newWidth) {
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
        Matrix matrix = new Matrix();
        // scale the bitmap to the requested size
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_result, menu);


        // Inflation re-adds the item on every menu rebuild, so it has to be hidden again each time
        // the flag is set.
        if (menuHidden){
            MenuItem refresh = menu.findItem(R.id.action_refresh);
            refresh.setVisible(false);
        }


        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            // Sends the same transaction number to the same endpoint again.
            loadReceipt(transactionNumber);
        }

        return super.onOptionsItemSelected(item);
    }

    // A method to hide the refresh menu item
    public void hideRefreshMenu() {
        // Set the flag to true
        menuHidden = true;
        // Invalidate the options menu, so the onCreateOptionsMenu method can be called again
        invalidateOptionsMenu();
    }
}
