/*
 * Reacts to two broadcasts: after boot it registers every backup alarm, and for a fired alarm it
 * passes the integer "id" extra with the context to BackupAlarms.
 */
package com.bravolor.mainmodel.helper.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import logging.Logger;
import backup.BackupAlarms;

public class BackupReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        Log.v( "dana", "dana: BackupReceiver: onReceive" );

        // Boot is handled first and returns early, so a boot intent never reaches the alarm-id
        // path.
        if ( intent != null && intent.getAction() != null && context != null && intent.getAction().equalsIgnoreCase( "android.intent.action.BOOT_COMPLETED" )) {
            Log.v( "dana", "dana: register backup receivers" );
            BackupAlarms.registerAll( context );
            return;
        }

        // Broadcasts without an "id" extra are ignored; the check makes the later getExtras call
        // non-null.
        if ( intent == null || !intent.hasExtra( "id" )) {
            return;
        }

        final int id = intent.getExtras().getInt( "id" );
        Logger.withTag( "dana" ).info( "dana: backup alarm id: %s", id );

        BackupAlarms.handleAlarm(id, context);
    }
}
