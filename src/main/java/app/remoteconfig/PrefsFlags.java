/*
 * Reads a boolean flag from the private remote-config preferences file. It returns the given
 * default when the context is null or the key is absent.
 */
package app.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsFlags {

    public static boolean getBooleanPref(String key, boolean defaultValue, Context context) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences prefs = context.getSharedPreferences("remote_configs_shared_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }
}
