/*
 * Holds process-wide locale state for the UI. It maps three-letter ISO codes to two-letter ones,
 * builds the server address for localized messages, and resolves strings first from downloaded
 * translations and then from app resources. init must run first to supply the resources and the
 * chosen language and to build the lookup maps. updateLocale then sets the current locale, which
 * getLocaleUrl needs, and setTranslations installs the reply JSON that getTranslation and
 * getResourceString read. All state is static and is reached through the single instance.
 */
package app.call.audio;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import oracle.live.api.CommunicationFragment;
import oracle.live.ui.CommunicationService;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocaleManager {
	
	private static final String TAG = LocaleManager.class.getName();
	private static final LocaleManager INSTANCE = new LocaleManager();
	/**
	 * Keyed by three-letter ISO codes, each mapping to a Locale that carries the two-letter code;
	 * the maps are built once and kept across later init calls.
	 */
	private static HashMap<String,Locale> countryLocales = null;
	private static HashMap<String,Locale> languageLocales = null;
	private static Resources resources = null;
	/**
	 * Either "Default", meaning the device locale, or a language string that updateLocale passes
	 * to the Locale constructor.
	 */
	private static String language = "Default";
	private static Locale currentLocale = null;
	private static JSONObject translations = null;
	
	private LocaleManager() 
    { 
        // INSTANCE is still null while its own static initializer runs, so only that first
        // construction passes and any later one throws.
        if(INSTANCE != null) 
        { 
            throw new IllegalStateException("Already instantiated"); 
        } 
    } 
	
	public static void init(final Resources res, final String language) {
		resources = res;
		LocaleManager.language = language;
		
		// The maps are built only once; later init calls replace just the resources and the
		// language.
		if (countryLocales == null) {
			buildCountryMap();
		}
		if (languageLocales == null) {
			buildLanguageMap();
		}

	}
	
	private String getBaseUrl() {
	  return "https://" + CommunicationFragment.settings.getHost() + "/tenant/api/tenant/";
	}
	
	private String getCountryCode(final String country)
	{
		String cntryCd = null;
		// Converts a three-letter country code to two letters, e.g. "FRA" gives "FR"; unknown or
		// empty codes give null.
		Locale locale = countryLocales.get(country);
		if (locale != null) {
			cntryCd = locale.getCountry();
		} 
		return cntryCd;
	}
	
	private String getLanguageCode(final String language)
	{
		String langCd = null;
		Locale locale = languageLocales.get(language);
		if (locale != null) {
			langCd = locale.getLanguage();
		} 
		return langCd;
	}
	
	public static LocaleManager getInstance() 
    { 
        return INSTANCE; 
    }
	
	private String getCurrentCountry() {
		return getCountryCode(currentLocale.getISO3Country());
	}
	
	private String getCurrentLanguage() {
		return getLanguageCode(currentLocale.getISO3Language());
	}
	
	private static void buildCountryMap() {
		String[] locales = Locale.getISOCountries();
		final int len = locales.length;
		countryLocales = new HashMap<>(len);

		for (String country : locales) {
			Locale locale = new Locale("", country);
			countryLocales.put(locale.getISO3Country(), locale);
		}
	}
	
	private static void buildLanguageMap() {
		String[] locales = Locale.getISOLanguages();
		final int len = locales.length;
		languageLocales = new HashMap<>(len);

		for (String language : locales) {
			Locale locale = new Locale(language, "");
			languageLocales.put(locale.getISO3Language(), locale);
		}
	}
	
	public String getLocaleUrl() {

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(getBaseUrl());
		urlBuilder.append(CommunicationFragment.settings.getTenantId());
		urlBuilder.append("/localisation/application/");
		urlBuilder.append(CommunicationFragment.settings.getApplicationId());
		urlBuilder.append("/messages/locale/");
        // For a locale such as fr_FR this appends "fr" and then "-FR". A locale built from a bare
        // language has an empty ISO3 country, so the lookup gives null and no country suffix is
        // added.
        if (getCurrentLanguage() != null) {
			urlBuilder.append(getCurrentLanguage());
		}
		String country = getCurrentCountry();
        if (country != null) {
			urlBuilder.append("-" + country.toUpperCase());
		}
		urlBuilder.append("?");
		urlBuilder.append("usageType=mce");
		urlBuilder.append("&version=");
		urlBuilder.append(CommunicationService.SERVICE_NAME);
		Log.i(TAG, "Locale URL = " + urlBuilder.toString());
		return urlBuilder.toString();
	}
	
	public String getResourceString (int resID) { 

		// The lookup uses the resource's entry name, so translation keys must match resource
		// names; the bundled string is the fallback.
		String resourceKey  = resources.getResourceEntryName(resID);
		String resourceValue = getTranslation(resourceKey);
		if (resourceValue == null) {
			resourceValue = resources.getString(resID);
		}
		return resourceValue;
	}
	
	public String getTranslation(String resourceKey) {
		String translation = null;
		try {
			// The result is null before setTranslations succeeds and for any key absent from the
			// JSON.
			if (translations != null) {
				translation = translations.getString(resourceKey);
			}
		} catch (JSONException e) {
			Log.d(TAG,"Translation not found, setting to default " + resourceKey);
		}
		return translation;
	}
	
	@SuppressWarnings("deprecation")
	public void updateLocale() {
		// make sure the local is set per language 
		Log.d(TAG,"Language set to " + language.toUpperCase());
		// The comparison ignores case, so "default" also selects the device's primary locale.
		if("Default".equalsIgnoreCase(language)) { 
			// for devices with SDK >= 24 local API is different
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				currentLocale = resources.getConfiguration().getLocales().get(0);
			}
			else{
				currentLocale = resources.getConfiguration().locale;
			} 
		} else { 
			currentLocale = new Locale(language); 
		} 
	}
	
	public void setTranslations(String replyStr) {
		Log.d(TAG, "Get Locale info RESULT = " + replyStr);
		// A null reply keeps any earlier translations, and a parse failure also leaves them
		// unchanged.
		if (replyStr != null) {
			Log.i(TAG, "Get locale info Success.");
			try {
				translations = new JSONObject(replyStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		} 	
	}

}
