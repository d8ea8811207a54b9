package dz.algerietelecom.rd.e_paiement;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import paymentserver.PaymentServer;
import sun.net.www.protocol.http.Handler;
import sun.net.www.protocol.http.HttpURLConnection;

/**
 * The host's side of the tests and the start: the payment server stand-in on 127.0.0.1 with remote
 * config pointed at it, and Android's HTTP header rule on the JVM.
 */
public final class Host {

    public static PaymentServer server;

    /** Call from @BeforeClass, before Robolectric creates App and App fetches remote config. */
    public static void startServer() throws Exception {
        server = PaymentServer.start(Integer.getInteger("port", 0));
        System.setProperty("remoteconfig.url", server.getConfigUrl());
        if (System.getProperty("host.http") == null) {
            System.setProperty("host.http", "android");
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new AndroidHttp() : null);
        }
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

    /**
     * Android's HTTP stack drops a trailing line break from a header value (Base64.DEFAULT ends the
     * Basic credentials with one); the JVM's refuses the header.
     */
    private static final class AndroidHttp extends Handler {
        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws java.io.IOException {
            return new HttpURLConnection(url, proxy, this) {
                @Override
                public synchronized void setRequestProperty(String key, String value) {
                    super.setRequestProperty(key, value == null ? null : value.replaceFirst("\r?\n$", ""));
                }
            };
        }
    }
}
