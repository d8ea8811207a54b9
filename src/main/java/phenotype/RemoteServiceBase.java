/*
 * Base for binder proxies. It keeps the remote IBinder and its interface descriptor, and asBinder
 * returns that binder so the proxy can be passed through IPC.
 */
package phenotype;

import android.os.IBinder;
import android.os.IInterface;

public abstract class RemoteServiceBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteServiceBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }
}
