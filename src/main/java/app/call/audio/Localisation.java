package app.call.audio;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import oracle.live.ui.CommunicationService;

import org.json.JSONException;
import org.json.JSONObject;

import app.live.view.LiveFragment;

/**
 * Supports localised labels in user interfaces.
 */
public final class Localisation {
    private static final String TAG = Localisation.class.getName();
    private static final Localisation INSTANCE = new Localisation();
    private static JSONObject translations;
    private static HashMap<String, Locale> countriesByIso3 = null;
    private static HashMap<String, Locale> languagesByIso3 = null;
    private static Resources resources = null;
    private static String language = "Default";
    private static Locale currentLocale;

    /**
     * Fails once INSTANCE exists, so INSTANCE stays the only object.
     */
    private Localisation() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    private String getBaseUrl() {
        return "https://" + LiveFragment.liveConfig.getHost() + "/tenant/api/tenant/";
    }

    public static Localisation getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the ISO 2 country code (e.g. 'US') of the current user.
     */
    private String getCountryCode() {
        // Needs init and updateLocale to have run first. Returns null when the ISO 3 code has no
        // two-letter match.
        return lookupCountry(currentLocale.getISO3Country());
    }

    /**
     * Returns the ISO 2 language code (e.g. 'en') of the current user.
     */
    private String getLanguageCode() {
        return lookupLanguage(currentLocale.getISO3Language());
    }

    /**
     * The lookup tables are built once and kept. Resources and language are replaced on every
     * call, but the locale changes only in updateLocale.
     */
    public static void init(Resources resources, String configuredLanguage) {
        Localisation.resources = resources;
        Localisation.language = configuredLanguage;
        if (countriesByIso3 == null) {
            loadCountries();
        }
        if (languagesByIso3 == null) {
            loadLanguages();
        }
    }

    /**
     * Builds a map of ISO 3 codes to country codes.
     */
    private static void loadCountries() {
        String[] countries = Locale.getISOCountries();
        countriesByIso3 = new HashMap<>(countries.length);
        for (String country : countries) {
            Locale locale = new Locale("", country);
            // Keyed by the ISO 3 code; for example, "USA" maps to the locale whose country is
            // "US".
            countriesByIso3.put(locale.getISO3Country(), locale);
        }
    }

    /**
     * Builds a map of ISO 3 codes to language codes.
     */
    private static void loadLanguages() {
        String[] languages = Locale.getISOLanguages();
        languagesByIso3 = new HashMap<>(languages.length);
        for (String language : languages) {
            Locale locale = new Locale(language, "");
            languagesByIso3.put(locale.getISO3Language(), locale);
        }
    }

    private String lookupCountry(String code3) {
        Locale locale = countriesByIso3.get(code3);
        return (locale != null) ? locale.getCountry() : null;
    }

    private String lookupLanguage(String code3) {
        Locale locale = languagesByIso3.get(code3);
        return (locale != null) ? locale.getLanguage() : null;
    }

    /**
     * Returns a URI that provides localised labels for the current locale.
     */
    public String buildLocaleUrl() {
        // The path ends in language-COUNTRY, for example
        // .../messages/locale/en-US?usageType=mce&version=... Either part is left out when
        // unknown; with only a country, the segment starts with the dash.
        StringBuilder url = new StringBuilder();
        url.append(getBaseUrl());
        url.append(LiveFragment.liveConfig.getTenantId());
        url.append("/localisation/application/");
        url.append(LiveFragment.liveConfig.getApplicationId());
        url.append("/messages/locale/");
        if (getLanguageCode() != null) {
            url.append(getLanguageCode());
        }
        if (getCountryCode() != null) {
            url.append("-" + getCountryCode().toUpperCase());
        }
        url.append("?");
        url.append("usageType=mce");
        url.append("&version=");
        url.append(CommunicationService.VERSION);

        Log.i(TAG, "Locale URL = " + url.toString());

        return url.toString();
    }

    /**
     * Wraps getString to retrieve translations for the current locale.
     * If no translation is available for the requested resource
     * it will return the default value defined in the resources file.
     *
     * @param resId the resource id
     * @return the translated label or, in the event that no translation
     * was found, the default value from the resources file.
     */
    public String getString(int resId) {
        // The translation key is the resource entry name, not the numeric id. The bundled string
        // is used when the key is missing or no translations are loaded.
        String key = resources.getResourceEntryName(resId);
        String value = translate(key);
        if (value == null) {
            value = resources.getString(resId);
        }
        return value;
    }

    /**
     * Attempts to translate the given key
     *
     * @param key the key used in the localisation file
     * @return the value for the given key or null if no value found
     */
    public String translate(String key) {
        String value = null;
        try {
            if (translations != null) {
                // A missing key makes getString throw JSONException, which is treated here as not
                // found.
                value = translations.getString(key);
            }
        } catch (JSONException e) {
            Log.d(TAG, "Translation not found, setting to default " + key);
        }
        return value;
    }

    public void onLocaleInfoReceived(String result) {
        Log.d(TAG, "Get Locale info RESULT = " + result);
        if (result != null) {
            Log.i(TAG, "Get locale info Success.");
            try {
                // A response that fails to parse leaves the earlier translations in place.
                translations = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateLocale() {
        Log.d(TAG, "Language set to " + (language.toUpperCase()));
        // "Default", in any case, means the device locale; on N and later the first configured
        // locale is used. Any other value is taken as a language code.
        if ("Default".equalsIgnoreCase(language)) {
            // device language
            Configuration systemConfig = resources.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentLocale = systemConfig.getLocales().get(0);
            } else {
                currentLocale = systemConfig.locale;
            }
        } else {
            currentLocale = new Locale(language);
        }
    }
}
