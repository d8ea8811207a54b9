/*
 * Takes both voucher flows from MainActivity to ResultTicketActivity against the local server, and
 * also checks a refused voucher. voucherScreen opens the form by tile or drawer item, submits a
 * number and builds the voucher activity that the form started. confirm enters a code and waits
 * until the screen has settled. checkReceipt then reads the Intent the screen started and compares
 * ResultTicketActivity's fields with that Intent's extras. Because the 4G screen is passed around
 * as a ticketInternetActivity, ticket4gActivity must be a subclass of it.
 */
package dz.algerietelecom.rd.e_paiement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import dz.algerietelecom.rd.e_paiement.Activities.MainActivity;
import dz.algerietelecom.rd.e_paiement.Activities.ResultTicketActivity;
import dz.algerietelecom.rd.e_paiement.Activities.ticket4gActivity;
import dz.algerietelecom.rd.e_paiement.Activities.ticketInternetActivity;

/** The voucher screens from the main menu to ResultTicketActivity. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Opens the voucher form (tile or drawer item), enters the number and returns the started voucher screen. */
    private static ticketInternetActivity voucherScreen(int tile, int drawerItem, int field, int button, String number,
                                                       Class<?> expected) throws Exception {
        Host.awaitConfig();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A tile of 0 selects the drawer route, where drawerItem's MenuItem is passed straight to
        // onNavigationItemSelected.
        if (tile != 0) {
            main.findViewById(tile).performClick();
        } else {
            main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                    main.findViewById(R.id.nav_view)).getMenu().findItem(drawerItem));
        }
        // Waits for the form's fragment to commit before typing into it.
        Host.waitFor(() -> main.findViewById(field) != null);
        ((TextInputLayout) main.findViewById(field)).getEditText().setText(number);
        main.findViewById(button).performClick();
        ShadowActivity shadow = shadowOf(main);
        // The voucher screen is started only after the server replies, so the test polls for the
        // Intent.
        Host.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built with the expected class from the captured Intent, then cast to the shared
        // ticketInternetActivity type.
        ticketInternetActivity screen = (ticketInternetActivity) Robolectric
                .buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
        // The number typed on the form must arrive on the voucher screen.
        assertEquals(number, ((TextView) screen.findViewById(R.id.numberTextView)).getText().toString());
        return screen;
    }

    /** Enters the code, confirms and waits for the reply (a started activity or the button back on). */
    private static void confirm(ticketInternetActivity screen, String code) throws Exception {
        ((TextInputLayout) screen.findViewById(R.id.ticketLayout)).getEditText().setText(code);
        View button = screen.findViewById(R.id.confirmButton);
        button.performClick();
        // Settled means the button is enabled and the progress bar is not visible; this holds both
        // after a started activity and after an error.
        Host.waitFor(() -> button.isEnabled() && screen.findViewById(R.id.ticketProgressBar).getVisibility() != View.VISIBLE);
    }

    /** Checks ResultTicketActivity, started from the Intent the voucher screen sent, against the server's reply. */
    private static void checkReceipt(ticketInternetActivity screen, String category) throws Exception {
        // Consumes the Intent that the voucher screen started on success.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResultTicketActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(category, intent.getStringExtra("EXTRA_payment_cat"));
        // The voucher screen must finish itself once the receipt has been started.
        assertTrue(screen.isFinishing());
        Activity result = Robolectric.buildActivity(ResultTicketActivity.class, intent).setup().get();
        String number = intent.getStringExtra("EXTRA_num_transaction");
        // The transaction number must consist of digits only.
        assertTrue(number.matches("\\d+"));
        assertEquals(number, ((TextView) result.findViewById(R.id.transaction_number_view)).getText().toString());
        // The yyyy-MM-dd HH:mm processing time from the extra must appear on the receipt as
        // dd-MM-yyyy, with the time dropped.
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.ROOT).parse(intent.getStringExtra("EXTRA_date_traitement")));
        assertEquals(date, ((TextView) result.findViewById(R.id.date_view)).getText().toString());
    }

    @Test
    public void internetVoucherFromTile() throws Exception {
        ticketInternetActivity screen = voucherScreen(R.id.img_ticketinternet, 0, R.id.numberInput,
                R.id.btnValiderInput, "036123456", ticketInternetActivity.class);
        // Confirming with an empty code sets fieldEmpty on the layout and leaves the button
        // usable.
        screen.findViewById(R.id.confirmButton).performClick();
        TextInputLayout field = screen.findViewById(R.id.ticketLayout);
        assertEquals(screen.getString(R.string.fieldEmpty), field.getError().toString());
        assertTrue(screen.findViewById(R.id.confirmButton).isEnabled());
        confirm(screen, "4829301746");
        // A successful code must clear the earlier error.
        assertNull(field.getError());
        checkReceipt(screen, "internet");
    }

    @Test
    public void lteVoucherFromDrawer() throws Exception {
        ticket4gActivity screen = (ticket4gActivity) voucherScreen(0, R.id.Ticket_4G, R.id.et_msisdn, R.id.btn_pay,
                "213550123456", ticket4gActivity.class);
        // Follows the same confirm and receipt steps as the internet voucher, with 4G as the
        // expected category.
        confirm(screen, "5190283746");
        checkReceipt(screen, "4G");
    }

    /** A used voucher shows the server's message and opens nothing. */
    @Test
    public void refusedVoucherShowsServerMessage() throws Exception {
        ticketInternetActivity screen = voucherScreen(R.id.img_ticketinternet, 0, R.id.numberInput,
                R.id.btnValiderInput, "036123456", ticketInternetActivity.class);
        // The server refuses this code, and the Snackbar must show the server's own message.
        confirm(screen, "7316402958");
        assertEquals("Ticket déjà utilisé", snackbarText(screen));
        // Uses peek rather than get: nothing should have been started, and nothing is consumed by
        // the check.
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    private static String snackbarText(Activity activity) throws Exception {
        // Waits for a Snackbar text view to appear anywhere in the activity; findViewById returns
        // the first one it finds.
        Host.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }
}
