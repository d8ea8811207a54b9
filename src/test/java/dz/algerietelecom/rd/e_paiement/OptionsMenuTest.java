/*
 * Exercises MainActivity's toolbar options menu. Picking a language must recreate the activity
 * with the stored locale, the matching layout direction, a translated title, and only the item
 * leading back left visible. About must start AboutActivity, which shows the version and two
 * linked texts. Exit must ask through an AlertDialog, where the negative button keeps the activity
 * and the positive one finishes it. Each test gets a fresh MainActivity through a controller,
 * which follows the activity across recreation.
 */
package dz.algerietelecom.rd.e_paiement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dz.algerietelecom.rd.e_paiement.Activities.AboutActivity;
import dz.algerietelecom.rd.e_paiement.Activities.MainActivity;
import localization.LanguageProvider;

/** The options menu's language switch, About screen and exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    /**
     * Kept instead of the activity, because controller.get() returns the new instance after a
     * language change recreates the activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void languageSwitchKeepsItsChoiceAcrossRecreate() {
        // Runs two switches in order; the second starts on the instance the first one produced, so
        // it also checks that the first choice survived a recreation.
        choose(R.id.action_settings_fr, "ar", "DZ", View.LAYOUT_DIRECTION_RTL, "الدفع الإلكتروني", R.id.action_settings_ar);
        choose(R.id.action_settings_ar, "en", "US", View.LAYOUT_DIRECTION_LTR, "Paiement en ligne", R.id.action_settings_fr);
    }

    /** Picks item; the new instance is in the stored language and offers the way back (next). */
    private void choose(int item, String language, String country, int direction, String title, int next) {
        MainActivity before = controller.get();
        // The click should recreate the activity, and idling lets that finish before
        // controller.get() is read for the new instance.
        shadowOf(before).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity after = controller.get();
        assertTrue(after != before);
        // Reads through a new LanguageProvider, so the check covers the persisted choice rather
        // than anything held by the activity.
        LanguageProvider stored = new LanguageProvider(RuntimeEnvironment.getApplication());
        assertEquals(language + "_" + country, stored.getLanguage() + "_" + stored.getCountry());
        // Read from the recreated window's decor view: right-to-left is expected for Arabic and
        // left-to-right for the other case.
        assertEquals(direction, after.getWindow().getDecorView().getLayoutDirection());
        Toolbar toolbar = after.findViewById(R.id.my_toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        // Only the item leading back must be offered, and the item just picked must be hidden.
        assertTrue(toolbar.getMenu().findItem(next).isVisible());
        assertFalse(toolbar.getMenu().findItem(item).isVisible());
    }

    @Test
    public void aboutShowsVersionAndLinksAndExitAsksFirst() {
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.about_us);
        // Robolectric records a started activity instead of launching it, so AboutActivity is
        // built by hand from the Intent that MainActivity sent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Version: 2.5.18", ((TextView) about.findViewById(R.id.tvversion)).getText().toString());
        // Only the URL of the first URLSpan in each text is compared.
        assertLink(about.findViewById(R.id.tvPrivacy), "https://portal.example/AndroidApp/privacy_policy.html");
        assertLink(about.findViewById(R.id.tvterms), "https://portal.example/AndroidApp/terms_and_conditions.html");

        // Cancels first and then confirms on a second dialog, so both buttons are exercised on the
        // same activity.
        shadowOf(main).clickMenuItem(R.id.exit_app);
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.exit_app);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    private static void assertLink(TextView view, String url) {
        Spanned text = (Spanned) view.getText();
        assertEquals(url, text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
    }

    private static void clickLatestDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing before the click and gone once the looper has run the
        // dismiss.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
