/*
 * Runs each payment flow end to end against the local payment server. A flow starts on a form in
 * MainActivity, may pass through a detail activity built from the Intent the form starts, and ends
 * with either a goldPayActivity Intent for the server's card page or a browser Intent for its
 * /satim/ page. Robolectric only records started activities, so click captures each Intent and
 * start builds the next activity from it. page fetches the /satim/ page over HTTP to see the
 * amount the server recorded. The package-visible helpers are also used by PaymentErrorsTest.
 */
package dz.algerietelecom.rd.e_paiement;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dz.algerietelecom.rd.e_paiement.Activities.MainActivity;
import dz.algerietelecom.rd.e_paiement.Activities.PaieInternetActivity;
import dz.algerietelecom.rd.e_paiement.Activities.ResultActivity;
import dz.algerietelecom.rd.e_paiement.Activities.goldPayActivity;
import dz.algerietelecom.rd.e_paiement.Activities.payFactureActivity;
import dz.algerietelecom.rd.e_paiement.Activities.payFactureDetteActivity;

/** Each payment from its menu tile to the card page or the Satim viewer. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Test
    public void internetRecharge() throws Exception {
        MainActivity main = open(R.id.paieinternet);
        type(main, R.id.internetNumberInput, "03612345");
        main.findViewById(R.id.submit_button).performClick();
        // An eight-digit number fails validation: the error appears on the input layout and no
        // activity is started.
        assertEquals(main.getString(R.string.invalid_ADSL_number),
                ((TextInputLayout) main.findViewById(R.id.internetNumberInput)).getError());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A nine-digit number passes, so the click now starts PaieInternetActivity.
        type(main, R.id.internetNumberInput, "036123456");
        Intent form = click(main, R.id.submit_button);
        Activity pay = start(PaieInternetActivity.class, form, R.id.terms_and_conditions_checkbox);
        assertEquals("036123456 : Idoom ADSL 8 Méga", ((TextView) pay.findViewById(R.id.offerDetails)).getText().toString());
        type(pay, R.id.numberLayout, "1600");
        type(pay, R.id.numberConfirmationLayout, "1600");
        // The amount goes into both the field and its confirmation before the card route is taken.
        card(click(pay, R.id.dahabiaZone), "internet");

        // The line's stored amount is 1600; the server records the typed one.
        pay = start(PaieInternetActivity.class, form, R.id.terms_and_conditions_checkbox);
        type(pay, R.id.numberLayout, "2500");
        type(pay, R.id.numberConfirmationLayout, "2500");
        // The page served for the transaction must name the typed 2500, not the line's stored
        // 1600.
        assertTrue(page(satim(click(pay, R.id.satimZone))).contains(": 2500 DA"));
    }

    @Test
    public void recharge4g() throws Exception {
        MainActivity main = open(R.id.paie4g_adsl);
        ((Spinner) main.findViewById(R.id.montant_spinner)).setSelection(2);
        // Spinner position 2 is the choice that later shows as 1500 DA on the server's page.
        type(main, R.id.recharge4gNumberInput, "213550123456");
        main.findViewById(R.id.dahabiaco20).performClick();
        // Without the terms box checked, the click only shows the acceptTerms Snackbar.
        assertSnack(main, R.string.acceptTerms);
        // A request in flight would have disabled the button.
        assertTrue(main.findViewById(R.id.dahabiaco20).isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((CheckBox) main.findViewById(R.id.check_terms)).setChecked(true);
        // With the box checked, the same button starts the card page, and its transaction is then
        // looked up on the server.
        String transaction = card(click(main, R.id.dahabiaco20), "4G");
        assertTrue(page(transaction).contains(": 1500 DA"));
    }

    @Test
    public void billPayment() throws Exception {
        MainActivity main = open(R.id.img_paiefacture);
        type(main, R.id.et_number, "036123456");
        type(main, R.id.et_ticket, "2403150012");
        Intent form = click(main, R.id.btn_pay);
        // Passing terms 0 leaves the checkbox unticked, so the missing-terms path can be tried
        // first.
        Activity bill = start(payFactureActivity.class, form, 0);
        // The amount line is the amount label, the server's 3250 and the currency label, joined
        // with no separators.
        assertEquals(bill.getString(R.string.amount) + "3250" + bill.getString(R.string.da_amount),
                ((TextView) bill.findViewById(R.id.amountTextView)).getText().toString());
        bill.findViewById(R.id.factureButton).performClick();
        assertSnack(bill, R.string.terms_alert);

        ((CheckBox) bill.findViewById(R.id.termsCheckBox)).setChecked(true);
        card(click(bill, R.id.factureButton), "facture");
        // A fresh payFactureActivity built from the same form Intent, with terms already ticked,
        // takes the satimButton route.
        satim(click(start(payFactureActivity.class, form, R.id.termsCheckBox), R.id.satimButton));
    }

    @Test
    public void debtPayment() throws Exception {
        MainActivity main = open(R.id.btn_facturedette);
        // Eight digits are rejected with bad9Number; the nine-digit number below is accepted.
        type(main, R.id.et_number, "03155577");
        main.findViewById(R.id.btn_pay).performClick();
        assertEquals(main.getString(R.string.bad9Number), ((TextInputLayout) main.findViewById(R.id.et_number)).getError());

        type(main, R.id.et_number, "031555777");
        Activity debt = start(payFactureDetteActivity.class, click(main, R.id.btn_pay), R.id.termsCheckBox);
        assertTrue(((TextView) debt.findViewById(R.id.amountTextView)).getText().toString().contains("5400"));
        Intent cardPage = click(debt, R.id.factureButton);
        String transaction = card(cardPage, "facture");
        // Pays on the card page and opens the receipt, which must show the card Intent's
        // transaction number and 5400 DA.
        ResultActivity result = CardReceiptTest.receipt(CardReceiptTest.payOnCardPage(cardPage));
        assertEquals(transaction, CardReceiptTest.text(result, R.id.transaction_number_view));
        assertEquals("5400 DA", CardReceiptTest.text(result, R.id.amount_view));
    }

    /** MainActivity with the menu tile's screen open in its container. */
    static MainActivity open(int tile) throws InterruptedException {
        // The permission is granted and the config awaited before setup, so every flow starts from
        // the same state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.awaitConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tile).performClick();
        // Idles so the fragment transaction started by the tile click commits and the form's views
        // exist.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent, int terms) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A terms value of 0 means there is no checkbox to tick; any other value is a checkbox id
        // that is ticked before returning.
        if (terms != 0) {
            ((CheckBox) activity.findViewById(terms)).setChecked(true);
        }
        return activity;
    }

    /**
     * The field id must be a TextInputLayout's id, because the text is set on the EditText inside
     * that layout.
     */
    static void type(Activity activity, int field, String text) {
        ((TextInputLayout) activity.findViewById(field)).getEditText().setText(text);
    }

    /** Clicks and returns the Intent the screen then starts. */
    static Intent click(Activity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        // The Intent may only be started after a network reply, so this polls for about ten
        // seconds with the main looper idling. getNextStartedActivity then consumes the Intent, so
        // a later click sees only its own Intent.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String base() {
        // This is the local server's address; the card and /satim/ URLs the app builds are
        // compared against it.
        return "http://127.0.0.1:" + Host.server.getPort();
    }

    /** goldPayActivity opened on the server's card page of the transaction; returns its number. */
    private static String card(Intent intent, String category) {
        String transaction = intent.getStringExtra("EXTRA_num_transaction");
        assertEquals(goldPayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(base() + "/card/" + transaction, intent.getStringExtra("EXTRA_URL"));
        assertEquals(category, intent.getStringExtra("EXTRA_payment_cat"));
        return transaction;
    }

    /** The Satim page opened in the browser; returns its transaction number. */
    private static String satim(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith(base() + "/satim/"));
        // The last path segment of the /satim/ URL is the transaction number.
        return intent.getData().getLastPathSegment();
    }

    /** The server's Satim page of a recorded transaction, which names its amount. */
    private static String page(String transaction) throws Exception {
        // This is a real HTTP GET from the test JVM to the local server, made outside
        // Robolectric's looper.
        try (InputStream in = new URL(base() + "/satim/" + transaction).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void assertSnack(Activity activity, int text) throws InterruptedException {
        String expected = activity.getString(text);
        // Advancing the clock lets an earlier Snackbar animate out, so the next one shows.
        Host.waitFor(() -> {
            // Each poll advances the main looper by 100 ms of virtual time and then searches the
            // whole decor view tree.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return snackbar(activity.getWindow().getDecorView()).contains(expected);
        });
        // Repeated after the wait because waitFor does not fail on timeout; the expected text
        // becomes the failure message.
        assertTrue(expected, snackbar(activity.getWindow().getDecorView()).contains(expected));
    }

    /**
     * Walks the tree depth first and collects the text of every snackbar_text view, one per line,
     * so that several Snackbars in the tree are all searched. Any other leaf adds nothing to the
     * result.
     */
    private static String snackbar(View view) {
        if (view.getId() == R.id.snackbar_text) {
            return ((TextView) view).getText() + "\n";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += snackbar(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
