package localization;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the chosen interface language and country across restarts. French ("fr", "DZ") until the
 * user picks another one.
 */
public class LanguageProvider {

    private final SharedPreferences preferences;

    public LanguageProvider(Context context) {
        preferences = context.getSharedPreferences("language", Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return preferences.getString("language", "fr");
    }

    public String getCountry() {
        return preferences.getString("country", "DZ");
    }

    public void setLanguage(String language) {
        preferences.edit().putString("language", language).apply();
    }

    public void setCountry(String country) {
        preferences.edit().putString("country", country).apply();
    }
}
