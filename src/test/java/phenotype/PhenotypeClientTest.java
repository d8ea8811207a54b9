/*
 * Checks that PhenotypeClient's createServiceInterface reuses a service object living in the same
 * process and otherwise wraps the binder in a proxy. The client is built with the Robolectric
 * application, the main looper and callbacks that do nothing, since only the binder conversion is
 * exercised.
 */
package phenotype;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhenotypeClientTest {
    private static final String DESCRIPTOR = "com.google.android.gms.phenotype.internal.IPhenotypeService";

    @Test
    public void localServiceWhenInProcessElseProxyOverTheBinder() {
        Context context = RuntimeEnvironment.getApplication();
        PhenotypeClient client = new PhenotypeClient(context, Looper.getMainLooper(),
                ClientSettings.createDefault(context), new GoogleApiClient.ConnectionCallbacks() {
                    @Override public void onConnected(Bundle bundle) { }
                    @Override public void onConnectionSuspended(int cause) { }
                }, result -> { });

        Binder local = new Binder();
        IPhenotypeService service = () -> local;
        // Attaching the service under the descriptor lets the binder's local-interface lookup find
        // it, so the same object is expected back.
        local.attachInterface(service, DESCRIPTOR);
        assertSame(service, client.createServiceInterface(local));

        // This binder has nothing attached, so a PhenotypeServiceProxy is expected that reports
        // this same binder.
        IBinder remote = new Binder();
        IInterface proxy = client.createServiceInterface(remote);
        assertTrue(proxy instanceof PhenotypeServiceProxy);
        assertSame(remote, proxy.asBinder());
    }
}
