/*
 * Starts the local server before the test and checks that Conscrypt is the first security provider
 * and that the activated URL_facture_pay_new is the server's config URL with /config replaced by
 * /facture.
 */
package dz.algerietelecom.rd.e_paiement;

import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** App's start, with remote config pointed at the payment server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Robolectric then leaves the provider list to App
public class AppStartTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once before any test, so the URL the app reads at start is already served.
        Host.startServer();
    }

    @Test
    public void installsConscryptFirstAndActivatesTheServersValues() throws Exception {
        // Index 0 is the provider the JCA consults first.
        assertEquals("Conscrypt", Security.getProviders()[0].getName());
        // Waits for the fetched values to be activated before reading them.
        Host.awaitConfig();
        assertEquals(Host.server.getConfigUrl().replace("/config", "/facture"),
                FirebaseRemoteConfig.getInstance().getString("URL_facture_pay_new"));
    }
}
