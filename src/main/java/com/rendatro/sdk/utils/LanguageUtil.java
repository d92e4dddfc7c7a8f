package com.rendatro.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Switches the app's language.
 */
public class LanguageUtil {

    /**
     * Returns a context in that locale, for attachBaseContext. The given context's own resources
     * stay as they are: they may be shared with other screens.
     *
     * @param language a language code such as "en", or "auto" for the system's locale
     * @param country  a country code, may be ""
     */
    public static Context switchLanguage(Context context, String language, String country) {
        Locale locale = "auto".equals(language)
                ? ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0)
                : new Locale(language, country);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
