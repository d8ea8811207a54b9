/*
 * Runs a card payment end to end against the local server. payFactureActivity, given a bill,
 * starts goldPayActivity; the test then plays the WebView's page events and follows the card
 * page's redirect to reach ResultActivity. The receipt screen is checked for its fields, for PDF
 * saving into a picked document, for the notification and for email validation in a dialog. A
 * transaction the server does not know is checked against the error layout. ShadowPdfDocument
 * replaces PdfDocument's natives, and SavedStream records what is written to the picked document.
 */
package dz.algerietelecom.rd.e_paiement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import dz.algerietelecom.rd.e_paiement.Activities.ResultActivity;
import dz.algerietelecom.rd.e_paiement.Activities.goldPayActivity;
import dz.algerietelecom.rd.e_paiement.Activities.payFactureActivity;

/** The card page hands a paid bill to ResultActivity, which shows, saves and mails the receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardReceiptTest.ShadowPdfDocument.class)
public class CardReceiptTest {

    /** Robolectric has no PDF natives: this writes a skeleton PDF with one page object per finished page. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        /**
         * Counts finished pages, so the written file reflects how many pages the receipt produced.
         */
        private int pages;

        @Implementation
        protected long nativeCreateDocument() {
            // A fixed handle that the other natives here ignore.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right,
                                              int bottom) {
            // A fresh Canvas's native wrapper, so page drawing has a canvas to draw on.
            return new Canvas().getNativeCanvasWrapper();
        }

        @Implementation
        protected void nativeFinishPage(long document) {
            // Each finished page adds one page object to the output.
            pages++;
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // For example, two finished pages give the header, two "<< /Type /Page >>" lines and
            // "%%EOF". The chunk buffer is not used.
            out.write(("%PDF-1.4\n" + "<< /Type /Page >>\n".repeat(pages) + "%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    /** The document the user picks to save the receipt in; a full disk fails every write. */
    private static final class SavedStream extends ByteArrayOutputStream {
        /**
         * When set, every write(byte[]) throws, as a full disk would.
         */
        private final boolean diskFull;
        /**
         * close only records the call and leaves the contents readable through toString.
         */
        private boolean closed;

        SavedStream(boolean diskFull) {
            this.diskFull = diskFull;
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            // Only write(byte[]) is overridden, which is the call ShadowPdfDocument makes.
            if (diskFull) {
                throw new IOException("No space left on device");
            }
            super.write(bytes);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        // One server serves every test in the class.
        Host.startServer();
    }

    /** Pays the bill by card through payFactureActivity and returns the Intent it sends to goldPayActivity. */
    private static Intent cardPage() throws Exception {
        // The config must be active first, so that payFactureActivity reads the server's URLs.
        Host.awaitConfig();
        // The bill carries the number, the amount 3250, the client number and the invoice number
        // that the receipt later shows.
        Intent bill = new Intent().putExtra("EXTRA_ND", "036123456").putExtra("EXTRA_MONTANT", "3250")
                .putExtra("EXTRA_NCLI", "1000234567").putExtra("EXTRA_N_FACTURE", "2403150012");
        Activity pay = Robolectric.buildActivity(payFactureActivity.class, bill).setup().get();
        ((CheckBox) pay.findViewById(R.id.termsCheckBox)).setChecked(true);
        pay.findViewById(R.id.factureButton).performClick();
        // The payment request is asynchronous, so the test waits until an activity has been
        // started.
        Host.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the Intent that peek only looked at.
        Intent intent = shadowOf(pay).getNextStartedActivity();
        assertEquals(goldPayActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Plays the browser: opens the card page (the server marks it paid) and finishes loading where it redirects. */
    static Intent payOnCardPage(Intent intent) throws Exception {
        Activity gold = Robolectric.buildActivity(goldPayActivity.class, intent).setup().get();
        WebView webView = gold.findViewById(R.id.webView);
        String url = intent.getStringExtra("EXTRA_URL");
        // goldPayActivity loads EXTRA_URL as soon as it is set up.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
        // Finishing the card page itself must not move on to the receipt.
        assertNull(shadowOf(gold).peekNextStartedActivity());
        // A failed sub-resource, here an image and not the main frame, must not end the payment
        // screen.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url + "/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
        assertFalse(gold.isFinishing());
        // Fetching the card page marks the bill paid on the server. Redirects are not followed, so
        // the 302's Location gives the page the browser would land on.
        HttpURLConnection card = (HttpURLConnection) new URL(url).openConnection();
        card.setInstanceFollowRedirects(false);
        assertEquals(302, card.getResponseCode());
        // Finishing that redirect target ends goldPayActivity and starts the next screen.
        client.onPageFinished(webView, card.getHeaderField("Location"));
        assertTrue(gold.isFinishing());
        return shadowOf(gold).getNextStartedActivity();
    }

    static ResultActivity receipt(Intent intent) throws Exception {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // Waits until the receipt has finished loading, after which the refresh item is hidden.
        Host.waitFor(() -> result.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertFalse(shadowOf(result).getOptionsMenu().findItem(R.id.action_refresh).isVisible());
        return result;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps download and picks a document for the receipt. */
    private static SavedStream save(ResultActivity result, boolean diskFull) {
        result.findViewById(R.id.download).performClick();
        Intent save = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // diskFull is part of the name, so the two saves use different documents, receiptfalse.pdf
        // and receipttrue.pdf.
        Uri document = Uri.parse("content://documents/receipt" + diskFull + ".pdf");
        SavedStream stream = new SavedStream(diskFull);
        // With the stream registered, opening this Uri for output through the ContentResolver
        // returns it.
        shadowOf(result.getContentResolver()).registerOutputStream(document, stream);
        // Feeds back the picked document as the picker's result.
        shadowOf(result).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        return stream;
    }

    @Test
    public void cardPageOpensReceipt() throws Exception {
        Intent card = cardPage();
        Intent intent = payOnCardPage(card);
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        // The transaction number must survive the card page unchanged.
        assertEquals(card.getStringExtra("EXTRA_num_transaction"), intent.getStringExtra("EXTRA_num_transaction"));
        assertEquals("facture", intent.getStringExtra("EXTRA_payment_cat"));
    }

    @Test
    public void receiptShowsSavesAndChecksEmail() throws Exception {
        Intent intent = payOnCardPage(cardPage());
        ResultActivity result = receipt(intent);
        assertEquals(View.VISIBLE, result.findViewById(R.id.success_layout).getVisibility());
        assertEquals(intent.getStringExtra("EXTRA_num_transaction"), text(result, R.id.transaction_number_view));
        // The amount from the bill is shown with a DA suffix.
        assertEquals("3250 DA", text(result, R.id.amount_view));
        assertEquals(View.VISIBLE, result.findViewById(R.id.invoice_number_row).getVisibility());
        assertEquals("2403150012", text(result, R.id.invoice_number_view));

        SavedStream pdf = save(result, false);
        String written = pdf.toString(StandardCharsets.ISO_8859_1);
        assertTrue(written.startsWith("%PDF"));
        // Matches "/Type /Page" not followed by "s", so a "/Pages" entry is not counted. Splitting
        // with limit -1 keeps trailing pieces, so the number of pieces minus one equals the number
        // of matches.
        assertEquals(1, written.split("/Type\\s*/Page[^s]", -1).length - 1);
        // The stream must be closed once the PDF has been written.
        assertTrue(pdf.closed);
        NotificationManager notifications = (NotificationManager) result.getSystemService(Context.NOTIFICATION_SERVICE);
        // A successful save posts one notification.
        assertEquals(1, shadowOf(notifications).size());
        // A write that fails on a full disk must still close the stream.
        assertTrue(save(result, true).closed);

        result.findViewById(R.id.email).performClick();
        TextInputLayout email = ShadowDialog.getLatestDialog().findViewById(R.id.email_text_view);
        View send = ShadowDialog.getLatestDialog().findViewById(R.id.send);
        // Sending with an empty field gives invalid_email, and "client@exemple" gives the other
        // error, invalid_email1, while the dialog stays open.
        send.performClick();
        assertEquals(result.getString(R.string.invalid_email), email.getError().toString());
        email.getEditText().setText("client@exemple");
        send.performClick();
        assertEquals(result.getString(R.string.invalid_email1), email.getError().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An internet receipt hides the invoice row; a transaction the server doesn't know shows its message. */
    @Test
    public void unknownTransactionShowsServerMessage() throws Exception {
        Host.awaitConfig();
        // There are no bill extras, and the server does not know transaction 999.
        Intent intent = new Intent().putExtra("EXTRA_num_transaction", "999")
                .putExtra("EXTRA_payment_cat", "internet");
        ResultActivity result = receipt(intent);
        assertEquals(View.GONE, result.findViewById(R.id.invoice_number_row).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.error_layout).getVisibility());
        // The server's own message text is shown as it was sent.
        assertEquals("Transaction introuvable", text(result, R.id.error_view));
    }
}
