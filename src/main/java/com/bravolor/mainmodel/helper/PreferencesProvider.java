/*
 * Static accessors that hand out the app's SharedPreferences files; every named file is opened in
 * private mode, so only this app reads or writes it, and callers share state simply by asking for
 * the same name.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The SharedPreferences files the app keeps. App preferences are the default file, which the
 * settings screens write; legacy preferences hold the older settings and the chosen units.
 */
public abstract class PreferencesProvider {

    public static SharedPreferences getAppPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getLegacyPreferences(Context context) {
        return context.getSharedPreferences("legacy_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalPreferences(Context context) {
        return context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Any name works; a name equal to one of the fixed files above reaches that same file.
     */
    public static SharedPreferences getNamedPreferences(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
