/*
 * Drives MainActivity through all six payment screens and checks that a menu tile and its matching
 * drawer item each show the same fragment in R.id.fragment_container. It also checks that the
 * drawer's checked item follows the screen, and that back returns to the menu fragment tagged
 * "fMain". The three arrays are read together by index, so entry i pairs a tile, its drawer item
 * and the fragment class it should show. After the loop it checks the exit rule: a back press on
 * the menu shows a toast, a press 2.1 s later still does not finish the activity, and an immediate
 * second press does.
 */
package dz.algerietelecom.rd.e_paiement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.payment.fragments.BillPaymentFragment;
import app.payment.fragments.DebtPaymentFragment;
import app.payment.fragments.InternetPaymentFragment;
import app.payment.fragments.Recharge4gPaymentFragment;
import app.payment.fragments.TicketInternetFragment;
import app.payment.fragments.Voucher4gFragment;
import dz.algerietelecom.rd.e_paiement.Activities.MainActivity;

/** The menu tiles and drawer items open each screen in the one container, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Must stay in the same order as ITEMS and SCREENS, because entry i of each array is read
     * together; reordering one array alone pairs a tile with the wrong fragment.
     */
    private static final int[] TILES = {R.id.paieinternet, R.id.paie4g_adsl, R.id.img_paiefacture,
            R.id.btn_facturedette, R.id.img_ticketinternet, R.id.img_ticket4g};
    private static final int[] ITEMS = {R.id.PaieInternet, R.id.Paie4g, R.id.payFacture,
            R.id.payFactureDatte, R.id.Ticket_Internet, R.id.Ticket_4G};
    private static final Class<?>[] SCREENS = {InternetPaymentFragment.class, Recharge4gPaymentFragment.class,
            BillPaymentFragment.class, DebtPaymentFragment.class, TicketInternetFragment.class, Voucher4gFragment.class};

    private MainActivity activity;
    private NavigationView drawer;

    /**
     * Runs once for the whole class, so every test here shares one server and one remote config
     * address.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Test
    public void tilesAndDrawerOpenEachScreenBackShowsTheMenuAndTwoBacksExit() throws Exception {
        // Blocks for up to about ten seconds, idling the main looper, until remote config holds a
        // non-empty API_USER.
        Host.awaitConfig();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < TILES.length; i++) {
            activity.findViewById(TILES[i]).performClick();
            assertShown(SCREENS[i], ITEMS[i]);
            // Back from a payment screen must restore the menu fragment and put the drawer's check
            // back on nav_main.
            activity.onBackPressed();
            assertShown(null, R.id.nav_main);
            // Takes the drawer route: performIdentifierAction fires the item as a tap would, and
            // it must open the same fragment class as the tile did.
            drawer.getMenu().performIdentifierAction(ITEMS[i], 0);
            assertShown(SCREENS[i], ITEMS[i]);
            // Returning through the nav_main item needs the extra idle below so the fragment
            // transaction commits before the tag is read.
            drawer.getMenu().performIdentifierAction(R.id.nav_main, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("fMain", shown().getTag());
        }

        // The first back press on the menu only shows the exit toast and keeps the activity open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        // Moving the virtual clock 2.1 s past that press makes the next press count as a new first
        // press, so it must not finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Pressed straight after the previous one, this falls inside the window and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the fragment attached to the single container, or null when none is attached.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** screen null: the menu. */
    private void assertShown(Class<?> screen, int checkedItem) {
        // Idles first so that pending fragment transactions and drawer updates are applied before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (screen == null) {
            assertEquals("fMain", shown().getTag());
        } else {
            assertEquals(screen, shown().getClass());
        }
        assertEquals(checkedItem, drawer.getCheckedItem().getItemId());
        // Exactly one child in the container catches a screen added on top of the previous one
        // instead of replacing it.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
    }
}
