/*
 * Sets up process-wide state when the application starts. It first puts Conscrypt at the head of
 * the security provider list. Then it registers empty-string defaults for a set of remote
 * configuration keys and starts a fetch. The fetched values are activated only later, from the
 * fetch's completion listener, so earlier reads return defaults or values activated before. The
 * keys cover payment, voucher, return and continuation addresses and API credentials, with
 * separate satim and Arabic variants.
 */
package dz.algerietelecom.rd.e_paiement.Activities;

import android.app.Application;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;

import org.conscrypt.Conscrypt;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();


    /**
     * Inserting at position 1 makes Conscrypt the most preferred provider. Any algorithm or TLS
     * lookup it supports resolves to Conscrypt before the platform's own providers.
     */
    public static void installConscrypt() {
        Security.insertProviderAt(Conscrypt.newProvider(), 1);

    }

    /**
     * Does nothing when task.isSuccessful() is false. Only a true result leads to the call to activate.
     */
    private static void onConfigFetched(final FirebaseRemoteConfig firebaseRemoteConfig, Task task) {

        if (task.isSuccessful()) {
            Log.d(TAG, "remote config is fetched.");
            firebaseRemoteConfig.activate();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs at the start of Application.onCreate, so the provider is in place before any
        // activity of this process starts.
        installConscrypt();

       final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // A raw Map is used, and every key defaults to the empty string. A key reads as empty
        // until a fetched set containing it is activated.
        Map defaultValue = new HashMap();
        defaultValue.put("URL_PaieInternetRecharge_new","");
        defaultValue.put("URL_Paie4gRecharge_new", "");
        defaultValue.put("URL_facture_pay_new", "");
        defaultValue.put("URL_voucher_4g_new", "");
        defaultValue.put("URL_voucher_internet_new", "");
        defaultValue.put("URL_return_facture_new", "");
        defaultValue.put("URL_return_internet_new", "");
        defaultValue.put("URL_return_lte_new", "");
        defaultValue.put("URL_internet_recharge_suite_new", "");
        defaultValue.put("URL_facture_recharge_suite_new", "");
        defaultValue.put("URL_voucher_4g_suite_new", "");

        defaultValue.put("API_USER", "");
        defaultValue.put("API_PASS", "");
        defaultValue.put("API_KEY", "");
        defaultValue.put("URL_dette_paiement", "");
        defaultValue.put("URL_dette_paiement_suite","");
        defaultValue.put("URL_dette_paiement_suite_satim","");
        defaultValue.put("URL_facture_recharge_suite_satim","");
        defaultValue.put("URL_internet_recharge_suite_satim","");
        defaultValue.put("URL_Paie4gRecharge_satim","");

        defaultValue.put("URL_dette_paiement_suite_satim_ar","");
        defaultValue.put("URL_facture_recharge_suite_satim_ar","");
        defaultValue.put("URL_internet_recharge_suite_satim_ar","");
        defaultValue.put("URL_Paie4gRecharge_satim_ar","");

        // The returned task is not awaited, and the fetch starts right after it. The argument 60
        // passed to fetch below is the minimum fetch interval in seconds, so another fetch within
        // that time can be answered from the cache.
        firebaseRemoteConfig.setDefaultsAsync(defaultValue);

        // The completion callback is always routed through onConfigFetched, which decides whether
        // activate is called.
        firebaseRemoteConfig.fetch(60L).addOnCompleteListener(task -> onConfigFetched(firebaseRemoteConfig, task));

    }

}
