package phenotype;

import M0.g_2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class PhenotypeClient extends g_2 {
    public PhenotypeClient(Context context, Looper looper, M0.d_2 clientSettings, com.google.android.gms.common.api.c_2.a_2 connectedListener, com.google.android.gms.common.api.c_2.b_2 failedListener) {
        super(context, looper, 51, clientSettings, connectedListener, failedListener);
    }

    @Override
    protected final String E(){
        return "com.google.android.gms.phenotype.internal.IPhenotypeService";
    }

    @Override
    protected final String F(){
        return "com.google.android.gms.phenotype.service.START";
    }

    @Override
    public final int e(){
        return 11925000;
    }

    @Override
    protected final IInterface s(IBinder iBinder) {
        // A null binder yields null, so callers must handle having no service interface.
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
