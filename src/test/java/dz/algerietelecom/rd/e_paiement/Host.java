package dz.algerietelecom.rd.e_paiement;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.function.BooleanSupplier;

import paymentserver.PaymentServer;

/**
 * The host's side of the tests and the start: the payment server stand-in on 127.0.0.1 with remote
 * config pointed at it.
 */
public final class Host {

    public static PaymentServer server;

    /** Call from @BeforeClass, before Robolectric creates App and App fetches remote config. */
    public static void startServer() throws Exception {
        server = PaymentServer.start(Integer.getInteger("port", 0));
        System.setProperty("remoteconfig.url", server.getConfigUrl());
    }

    /** Runs the main looper until the condition holds or about ten seconds have passed. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void awaitConfig() throws InterruptedException {
        waitFor(() -> !FirebaseRemoteConfig.getInstance().getString("API_USER").isEmpty());
    }
}
