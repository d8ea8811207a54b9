/*
 * Shows a ticket receipt built only from intent extras, with no network request: customer,
 * recharge and transaction numbers, plus a date and time taken from the processing timestamp. Only
 * the "internet" and "4G" categories change the number label and title; any other category keeps
 * the layout's own texts. Each time the screen is created, a "Payment" analytics event is logged
 * with the category.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import dz.algerietelecom.rd.e_paiement.R;

public class ResultTicketActivity extends BaseActivity {

    private String ncli;
    private String rechargeNumber;
    private String processingDate;
    private String transactionNumber;
    private String paymentCategory;

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_ticket);
        TextView titleView = findViewById(R.id.title_view);
        TextView transactionNumberView = findViewById(R.id.transaction_number_view);
        TextView number_view = findViewById(R.id.number_view);
        TextView rechargeNumberView = findViewById(R.id.recharge_number_view);
        TextView customerNumberView = findViewById(R.id.customer_number_view);
        TextView dateView = findViewById(R.id.date_view);
        TextView timeView = findViewById(R.id.time_view);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ncli = bundle.getString("EXTRA_NCLI");
            rechargeNumber = bundle.getString("EXTRA_num_recharge");
            processingDate = bundle.getString("EXTRA_date_traitement");
            transactionNumber = bundle.getString("EXTRA_num_transaction");
            paymentCategory = bundle.getString("EXTRA_payment_cat");
        }
        if (paymentCategory != null) {
            switch (paymentCategory) {
                case "internet":
                    number_view.setText(getResources().getString(R.string.number_label));
                    titleView.setText(getString(R.string.internet_page_header_title_recu));
                    break;
                case "4G":
                    number_view.setText(getResources().getString(R.string.number_4g_label));
                    titleView.setText(getString(R.string.lte_page_header_title_recu));
                    break;
            }
        }

        transactionNumberView.setText(transactionNumber);
        rechargeNumberView.setText(rechargeNumber);
        customerNumberView.setText(ncli);
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // The current time serves as the fallback when the extra timestamp can't be parsed.
        Date time = Calendar.getInstance().getTime();
        Date date = time;
        try {
            // A missing or malformed timestamp throws; the catch only logs it, so date keeps the
            // current time.
            date = serverFormat.parse(processingDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf_date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The null check also covers a parse that returns null, falling back to the current time.
        String formatted_date = sdf_date.format(date != null ? date : time);
        String formatted_time = sdf_time.format(date != null ? date : time);

        dateView.setText(formatted_date);
        timeView.setText(formatted_time);

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "TicketPay");
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentCategory);
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Payment", analyticsBundle);
    }
}
