package localization;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Returns a context whose resources resolve in the given locale, with that locale's layout
     * direction (right-to-left for "ar").
     */
    public static Context wrap(Context base, String language, String country) {
        Locale locale = new Locale(language, country);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return base.createConfigurationContext(configuration);
    }
}
