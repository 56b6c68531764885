/*
 * Keeps one daily alarm in step with the "online_auto_backup" preference and runs the backup when
 * that alarm fires. createIntent builds the only PendingIntent that both enable and disable use,
 * so the alarm is identified by AUTO_BACKUP_ID alone. handleAlarm checks the id and the preference
 * again. It then builds a one-item unit list for this package and hands it to
 * BackupDialog.BackupPreferences: the cloud path when FirebaseAuth has a current user, a local
 * folder otherwise. The result is only logged.
 */
package backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravolor.mainmodel.helper.PreferencesProvider;
import com.bravolor.mainmodel.helper.backup.BackupReceiver;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.bravolor.description.BackupDialog;
import logging.Logger;

/**
 * The automatic backup alarm behind the "online_auto_backup" switch. enable and disable follow the
 * switch; registerAll sets the alarm again after a reboot; handleAlarm runs the backup when the
 * alarm fires in BackupReceiver.
 */
public final class BackupAlarms {
    /** The id BackupReceiver reads from the "id" extra. */
    public static final int AUTO_BACKUP_ID = 1;

    /** Local backups written when no user is signed in go to this folder of the files dir. */
    public static final String LOCAL_BACKUP_DIR = "backups";

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private BackupAlarms() {
    }

    private static PendingIntent createIntent(Context context, int id) {
        Intent intent = new Intent(context, BackupReceiver.class);
        // Extras do not count when PendingIntents are matched, so the request code is what
        // identifies the alarm. FLAG_UPDATE_CURRENT rewrites the stored extras if a matching
        // PendingIntent already exists.
        intent.putExtra("id", id);
        // The same request code and explicit intent give the same PendingIntent, so disable
        // cancels what enable set.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sets a daily inexact alarm, the first one a day from now. Calling it again replaces the
     * earlier schedule.
     */
    public static void enable(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager, nothing is scheduled and nothing is logged, and the preference is
        // left as it is.
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = createIntent(context, AUTO_BACKUP_ID);
        // Cancelling first drops any earlier schedule, so a second call (switch toggled again, or
        // registerAll after boot) never keeps an older start time.
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP fires on wall-clock time and wakes the device. Being inexact, a run may be
        // delayed by the system. For example, enabled at 10:00, the first run is due near 10:00
        // the next day, then about every 24 hours.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
        Logger.log("backup alarm enabled");
    }

    public static void disable(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // createIntent yields a PendingIntent equal to the one enable registered, which is what
        // cancel matches on. With nothing scheduled, the cancel finds no match.
        alarmManager.cancel(createIntent(context, AUTO_BACKUP_ID));
        Logger.log("backup alarm disabled");
    }

    private static boolean isEnabled(Context context) {
        SharedPreferences prefs = PreferencesProvider.getLegacyPreferences(context);
        // The default is false, so a device whose switch was never touched gets no alarm from
        // registerAll and no backup from handleAlarm.
        return prefs.getBoolean("online_auto_backup", false);
    }

    /**
     * Alarms do not survive a reboot: sets the alarm again when the switch is on.
     */
    public static void registerAll(Context context) {
        if (isEnabled(context)) {
            enable(context);
        }
    }

    /**
     * Backs up this app's data: to the cloud when a user is signed in, else to a gzip JSON file
     * in the files dir's "backups" folder. Does nothing when the switch has been turned off.
     */
    public static void handleAlarm(int id, Context context) {
        // The preference is read again because an alarm already scheduled can still fire after the
        // switch was turned off. Any id other than AUTO_BACKUP_ID is ignored.
        if (id != AUTO_BACKUP_ID || !isEnabled(context)) {
            return;
        }

        // Only this app is backed up: a single AppUnit whose package_id is the running package
        // name.
        List<AppUnit> units = new ArrayList<>();
        AppUnit appUnit = new AppUnit();
        appUnit.package_id = context.getPackageName();
        units.add(appUnit);

        // The status is one of ResultCallback's codes. A failure is not retried here; the next
        // daily firing runs the backup again.
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean result, int status) {
                Logger.log("auto backup finished: " + status);
            }
        };

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth != null && auth.getCurrentUser() != null) {
            BackupDialog.BackupPreferences.uploadAllUnits(context.getApplicationContext(), units, 0, callback);
        } else {
            File dir = new File(context.getFilesDir(), LOCAL_BACKUP_DIR);
            // If the folder is missing and can't be created, the method returns without calling
            // the callback, so nothing at all is logged for that run.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            BackupDialog.BackupPreferences.backupUnitsInOrder(context.getApplicationContext(), dir, null, units, 0, callback);
        }
    }
}
