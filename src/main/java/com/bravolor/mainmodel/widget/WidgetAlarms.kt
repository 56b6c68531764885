/*
 * Schedules and cancels one repeating broadcast that sends ACTION_UPDATE to WordOfDayWidget, whose
 * receiver then redraws every placed widget. Both public calls build their PendingIntent through
 * the same helper, so a cancel matches the alarm that a schedule set.
 */
package com.bravolor.mainmodel.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import logging.Logger

abstract class WidgetAlarms {
    companion object {
        /**
         * Same component, action and request code 0 on every call, so the PendingIntent built here
         * matches any one built before and can be used to cancel it.
         */
        private fun createUpdateIntent(context: Context): PendingIntent {
            val intent = Intent(context, WordOfDayWidget::class.java)
            intent.action = WordOfDayWidget.ACTION_UPDATE
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        }

        fun cancelAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = createUpdateIntent(context)
            alarmManager.cancel(pendingIntent)
        }

        fun scheduleAlarm(context: Context) {
            Logger.log("devwidget: set alarm 1")
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // On API 31 and above, exact alarms may be disallowed; the alarm used here is
            // inexact and is set either way.
            if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms())
                Logger.log("devwidget: exact alarms not allowed")
            Logger.log("devwidget: set alarm 2")
            val pendingIntent = createUpdateIntent(context)
            // Drops any alarm already set for this intent, so calling this again leaves one alarm,
            // not two.
            alarmManager.cancel(pendingIntent)
            // 10 minutes: 10 * 60 * 1000 = 600000 ms.
            val interval = 10*60*1000L
            // The first delivery is due now and wakes the device; being inexact, later deliveries
            // may be shifted by the system.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent)
        }
    }
}
