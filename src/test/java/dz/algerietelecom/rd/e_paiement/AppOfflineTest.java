/*
 * Points remote config at a local port with nothing listening and checks that URL_facture_pay_new
 * is still empty after the fetch.
 */
package dz.algerietelecom.rd.e_paiement;

import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App's start when the server can't be reached: App's fetch fails and the defaults stay. */
@RunWith(RobolectricTestRunner.class)
public class AppOfflineTest {

    @BeforeClass
    public static void closedPort() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket when the try ends leaves
        // that port with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("remoteconfig.url", "http://127.0.0.1:" + socket.getLocalPort() + "/config");
        }
    }

    @Test
    public void keepsTheDefaultsWhenTheServerCannotBeReached() throws Exception {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Waits for the value to become non-empty. The assertion below then requires that it never
        // did.
        Host.waitFor(() -> !config.getString("URL_facture_pay_new").isEmpty());
        assertEquals("", config.getString("URL_facture_pay_new"));
    }
}
