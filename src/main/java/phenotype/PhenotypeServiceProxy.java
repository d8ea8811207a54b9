package phenotype;

import android.os.IBinder;

/**
 * Talks to a phenotype service in another process through its binder.
 */
final class PhenotypeServiceProxy extends RemoteServiceBase implements IPhenotypeService {
    PhenotypeServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.phenotype.internal.IPhenotypeService");
    }
}
