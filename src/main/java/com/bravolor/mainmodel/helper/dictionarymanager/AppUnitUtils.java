/*
 * Stores per-unit install and pin state in one private SharedPreferences file, with keys formed by
 * appending the unit id to a fixed prefix, and checks for the unit's database file named after the
 * id. Install status and pin state are independent: a unit counts as usable only when its install
 * flag is set and its database file exists.
 */
package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUnitUtils
{
    private final static String SHARED_PREFERENCES = "dictionary_manager_preferences_v3";

    public static int getPinnedTimeStamp( String appUnitId, Context context ) {
        // Returns 0 when the unit was never pinned or was unpinned, so 0 means not pinned.
        return context.getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE ).getInt( "app_unit_pin_timestamp_" + appUnitId, 0 );
    }

    public static boolean isDatabaseFileAvailable( String appUnitId, Context context ) {
        if ( context == null ) {
            return false;
        }

        // Looks for "<id>.db" in the app's database directory.
        return context.getDatabasePath( appUnitId + ".db" ).exists();
    }

    public static boolean isInstalled( String appUnitId, Context context ) {
        return context.getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE ).getBoolean( "app_unit_install_status_" + appUnitId, false );
    }

    public static boolean isInstalledAndAvailable( String appUnitId, Context context ) {
        // The preference check runs first; the file check runs only when the flag is true.
        return isInstalled( appUnitId, context ) && isDatabaseFileAvailable( appUnitId, context );
    }

    public static void setInstalled( String appUnitId, boolean isInstalled, Context context ) {
        final SharedPreferences preferences = context.getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean( "app_unit_install_status_" + appUnitId, isInstalled );
        // apply writes in the background, so the change is not on disk yet when this returns.
        editor.apply();
    }

    public static void setPinned( String appUnitId, boolean pinned, Context context ) {
        final SharedPreferences preferences = context.getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = preferences.edit();

        if ( pinned ) {
            // Stores the pin time in whole seconds since the epoch, cast to int.
            editor.putInt( "app_unit_pin_timestamp_" + appUnitId, (int) ( System.currentTimeMillis() / 1000 ));
        }
        else {
            // Removing the key makes getPinnedTimeStamp fall back to 0.
            editor.remove( "app_unit_pin_timestamp_" + appUnitId );
        }
        editor.apply();
    }

    /**
     * Toggles the pin: a timestamp of 0 pins the unit with the current time, any other value
     * unpins it.
     */
    public static void updatePinStatus( String appUnitId, Context context ) {
        final int pinnedTimeStamp = getPinnedTimeStamp( appUnitId, context );

        setPinned( appUnitId, pinnedTimeStamp == 0, context );
    }
}
