package dz.algerietelecom.rd.e_paiement.Activities;

/**
 * Second step of the 4G voucher: ticketInternetActivity with the 4G endpoint, number and category.
 */
public class ticket4gActivity extends ticketInternetActivity {

    public ticket4gActivity() {
        urlKey = "URL_voucher_4g_suite_new";
        numberExtra = "EXTRA_MSISDN";
        numberField = "nd_4gco20";
        paymentCategory = "4G";
    }
}
