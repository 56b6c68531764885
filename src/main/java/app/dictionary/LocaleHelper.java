/*
 * Builds a context whose configuration carries the given language, leaving the passed context
 * unchanged. Locale.setDefault also switches the process-wide default locale, so formatting
 * elsewhere follows the same language.
 */
package app.dictionary;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources resolve in the chosen app language.
 */
public abstract class LocaleHelper {

    public static Context wrap(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
