package com.rendatro.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Switches the app's language.
 */
public class LanguageUtil {

    /**
     * Applies the locale to context's resources and returns a context in that locale, for
     * attachBaseContext.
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
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(config);
        }
        return context;
    }
}
