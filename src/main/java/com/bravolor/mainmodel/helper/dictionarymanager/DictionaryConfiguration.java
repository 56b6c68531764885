/*
 * Keeps the active app unit and a shared ResourceResolver in static fields, and stores the active
 * and default unit ids in the legacy preferences. Units are found by scanning Manager's unit list
 * for a matching uid or package id. The init method switches units: it clears both cached values,
 * stores the new active id, then selects that unit's database and clears AppUtils' cache, so the
 * later lookups rebuild their state for the new unit.
 */
package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.PreferencesProvider;
import com.bravolor.mainmodel.helper.ResourceResolver;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;

public class DictionaryConfiguration {

    /**
     * Static, so it lives for the process and is shared by every caller until init clears it.
     */
    private static ResourceResolver bravolorResource;

    /**
     * Cache for getActiveAppUnit; null means the stored id must be looked up again.
     */
    private static AppUnit activeAppUnit;

    /**
     * @return the shared ResourceResolver instance, created on first use
     */
    public static ResourceResolver getResource() {
        if(bravolorResource == null) {
            bravolorResource = new ResourceResolver();
        }

        return bravolorResource;
    }

    /**
     * Clearing the caches first makes the next getResource create a new resolver and the next
     * getActiveAppUnit re-read the stored id.
     */
    public static void init(Context context, AppUnit appUnit) {
        bravolorResource = null;
        activeAppUnit = null;

        /** set active application unit **/
        setActiveAppUnit(context, appUnit);

        AppDatabaseHelper.selectDatabaseForActiveUnit(context);

        AppUtils.clearCache();
    }

    /**
     * Never returns null: with no stored id, or an id that matches no unit, it returns a new
     * AppUnit with an empty id.
     */
    public static AppUnit getDefaultAppUnit(Context context) {
        final String defaultAppUnitId = PreferencesProvider.getLegacyPreferences(context).getString("default_app_unit", "");
        if (defaultAppUnitId != null && !defaultAppUnitId.trim().isEmpty()) {
            for (AppUnit unit : Manager.getInstance(context).getAppUnitObjects()) {
                if(unit.getUid().equals(defaultAppUnitId)) {
                    return unit;
                }
            }
            return new AppUnit("");
        }
        else {
            return new AppUnit("");
        }
    }

    /**
     * Returns null for a null or blank uid, or when no unit matches.
     */
    public static AppUnit getAppUnit(String uid, Context context) {
        if (uid == null || uid.trim().isEmpty()) {
            return null;
        }

        for (AppUnit unit : Manager.getInstance(context).getAppUnitObjects()) {
            if(unit.getUid().equals(uid)) {
                return unit;
            }
        }

        return null;
    }

    @Nullable
    public static AppUnit findAppUnitByPackageId(@Nullable String packageId, Context context) {
        if (packageId == null || packageId.trim().isEmpty()) {
            return null;
        }
        for (AppUnit unit : Manager.getInstance(context).getAppUnitObjects()) {
            if(unit.getPackageId().equals(packageId)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Once a match is found it is cached, so later calls skip the preferences and the scan until
     * init clears it. A stored id that matches no unit gives null and leaves the cache empty.
     */
    public static AppUnit getActiveAppUnit(Context context) {
        if (activeAppUnit != null) {
            return activeAppUnit;
        }

        final String activeAppUnitId = PreferencesProvider.getLegacyPreferences(context).getString("active_app_unit", "");
        if (activeAppUnitId != null && !activeAppUnitId.trim().isEmpty()) {
            for (AppUnit unit : Manager.getInstance(context).getAppUnitObjects()) {
                if(unit.getUid().equals(activeAppUnitId)) {
                    activeAppUnit = unit;
                    break;
                }
            }
            return activeAppUnit;
        }
        else {
            return null;
        }
    }

    public static void setDefaultAppUnit(Context context, AppUnit unit) {
        final SharedPreferences preferences = PreferencesProvider.getLegacyPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // Only the uid is stored; getDefaultAppUnit rebuilds the object by scanning the unit list.
        editor.putString("default_app_unit", unit.getUid());
        editor.apply();
    }

    /**
     * Writes only the preference; it does not update the activeAppUnit cache, which is why init
     * clears that field before calling it.
     */
    public static void setActiveAppUnit(Context context, AppUnit unit) {
        final SharedPreferences preferences = PreferencesProvider.getLegacyPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("active_app_unit", unit.getUid());
        editor.apply();
    }

}
