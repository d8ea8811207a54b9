package phenotype;

import android.os.IInterface;

/**
 * The phenotype service's binder interface. No service method is called here.
 */
public interface IPhenotypeService extends IInterface {
}
