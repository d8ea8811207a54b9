/*
 * Checks the failure paths of both requests in a bill payment: the lookup sent from MainActivity's
 * form and the payment sent from payFactureActivity. Each failure must show its Snackbar message
 * and leave the button enabled. The test first reaches payFactureActivity against the normal
 * server. It then replaces that server with a bare one on the same port that answers everything
 * with {}, and finally stops that one too, so nothing answers at all.
 */
package dz.algerietelecom.rd.e_paiement;

import static dz.algerietelecom.rd.e_paiement.PaymentsTest.assertSnack;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dz.algerietelecom.rd.e_paiement.Activities.MainActivity;
import dz.algerietelecom.rd.e_paiement.Activities.payFactureActivity;

/** A reply without "succes" and a server that can't be reached, on both steps of a bill payment. */
@RunWith(RobolectricTestRunner.class)
public class PaymentErrorsTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Test
    public void failedRequestsShowTheErrorAndFreeTheButton() throws Exception {
        MainActivity main = PaymentsTest.open(R.id.img_paiefacture);
        PaymentsTest.type(main, R.id.et_number, "036123456");
        PaymentsTest.type(main, R.id.et_ticket, "2403150012");
        Intent form = PaymentsTest.click(main, R.id.btn_pay);
        Activity bill = PaymentsTest.start(payFactureActivity.class, form, R.id.termsCheckBox);

        // The same address now answers every request with an empty JSON object.
        int port = Host.server.getPort();
        // The port is read before closing, so the address the app was configured with now reaches
        // the bare server; closing first frees the port to be bound again.
        Host.server.close();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        bare.createContext("/", exchange -> {
            // The length 2 matches the two bytes of {} written on the next line.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        bare.start();
        // A 200 reply that carries none of the expected fields gives request_fail on the form and
        // problem_occured on the bill screen.
        fails(main, R.id.btn_pay, R.string.request_fail);
        fails(bill, R.id.factureButton, R.string.problem_occured);

        // With nothing listening on the port, the connection errors give the no-connection
        // messages instead.
        bare.stop(0);
        fails(main, R.id.btn_pay, R.string.noInternetConnexion);
        fails(bill, R.id.factureButton, R.string.disconnected);
    }

    /**
     * An enabled button afterwards shows the failed request did not leave it locked.
     */
    private static void fails(Activity activity, int button, int message) throws InterruptedException {
        activity.findViewById(button).performClick();
        assertSnack(activity, message);
        assertTrue(activity.findViewById(button).isEnabled());
    }
}
