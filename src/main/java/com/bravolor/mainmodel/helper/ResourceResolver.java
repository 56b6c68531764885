/*
 * Each getter looks up the active dictionary unit, derives a parameter key from the resource id
 * and falls back to the app resource when there is no unit or the unit holds nothing under that
 * key. The unit is looked up again on every call, so this class keeps no state of its own.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;

/**
 * Reads a configuration resource. When a dictionary unit is active (Single type), a value the
 * unit carries under the resource's name in snake case (ttsFirstLang -> tts_first_lang) wins over
 * the app's own resource.
 */
public class ResourceResolver {

    public String getString(Context context, int id) {
        AppUnit unit = DictionaryConfiguration.getActiveAppUnit(context);
        String value = unit == null ? null : unit.getStringParam(paramName(context, id));
        return value != null ? value : context.getResources().getString(id);
    }

    public int getInteger(Context context, int id) {
        AppUnit unit = DictionaryConfiguration.getActiveAppUnit(context);
        Integer value = unit == null ? null : unit.getIntegerParam(paramName(context, id));
        return value != null ? value : context.getResources().getInteger(id);
    }

    public boolean getBoolean(Context context, int id) {
        AppUnit unit = DictionaryConfiguration.getActiveAppUnit(context);
        Boolean value = unit == null ? null : unit.getBooleanParam(paramName(context, id));
        return value != null ? value : context.getResources().getBoolean(id);
    }

    public String[] getStringArray(Context context, int id) {
        AppUnit unit = DictionaryConfiguration.getActiveAppUnit(context);
        String[] value = unit == null ? null : unit.getStringArrayParam(paramName(context, id));
        return value != null ? value : context.getResources().getStringArray(id);
    }

    /**
     * The entry name is split before each capital that follows a lowercase letter or digit, then
     * lowercased: myURL becomes my_URL, then my_url, and level2Max becomes level2_max. This runs
     * only when a unit is active, and an unknown id makes getResourceEntryName throw.
     */
    private static String paramName(Context context, int id) {
        return context.getResources().getResourceEntryName(id).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ENGLISH);
    }
}
