/*
 * Google Play services client that binds to the phenotype service by its start action and
 * interface descriptor. It turns the binder it gets back into an IPhenotypeService. The
 * constructor passes the context, looper, settings and callbacks straight to GmsClient, together
 * with a fixed integer argument. getMinApkVersion gives GmsClient a minimum Play services APK
 * version.
 */
package phenotype;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class PhenotypeClient extends GmsClient {
    public PhenotypeClient(Context context, Looper looper, ClientSettings clientSettings, GoogleApiClient.ConnectionCallbacks connectedListener, GoogleApiClient.OnConnectionFailedListener failedListener) {
        super(context, looper, 51, clientSettings, connectedListener, failedListener);
    }

    @Override
    protected final String getServiceDescriptor(){
        return "com.google.android.gms.phenotype.internal.IPhenotypeService";
    }

    @Override
    protected final String getStartServiceAction(){
        return "com.google.android.gms.phenotype.service.START";
    }

    @Override
    public final int getMinApkVersion(){
        return 11925000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder gives a null interface rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // Prefer the in-process implementation, otherwise talk to the service through a proxy
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
        if (queryLocalInterface instanceof IPhenotypeService) {
            return (IPhenotypeService) queryLocalInterface;
        }
        return new PhenotypeServiceProxy(iBinder);
    }
}
