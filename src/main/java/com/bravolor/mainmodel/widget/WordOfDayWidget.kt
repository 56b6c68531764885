/*
 * Receives every broadcast for the word-of-day widgets and turns it into a redraw, an activity
 * launch or a speech request, with the drawing itself done in WordOfDayWidgetUtils. Standard
 * widget events go through the base class to the lifecycle overrides: the first instance schedules
 * the periodic alarm from WidgetAlarms, the last one removed cancels it, and a deleted instance
 * has its stored prefs cleared. The alarm's ACTION_UPDATE comes back through onReceive, which
 * gathers all ids of this provider and runs onUpdate on them. Custom actions carry their data in
 * intent extras such as the widget id, "item_id" and the speech text and locale.
 */
package com.bravolor.mainmodel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.bravolor.mainmodel.MainActivity
import com.bravolor.mainmodel.services.SpeechService
import app.dictionary.DictItem
import app.widget.WidgetPrefs

class WordOfDayWidget : AppWidgetProvider() {
    companion object {
        const val ACTION_WORD_LIST_CLICK = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.LIST_VIEW_CLICK"
        const val ACTION_CHANGE_FAVORITE = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.CHANGE_FAVORITE"
        const val ACTION_WORD_SPEAK = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.SPEAKER"
        const val ACTION_RELOAD = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.RELOAD"
        const val ACTION_UPDATE = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.UPDATE"
    }

    /**
     * Looks up the ids of all placed instances of this provider and redraws them through onUpdate;
     * used for the alarm's ACTION_UPDATE.
     */
    private fun refreshWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(context.packageName, WordOfDayWidget::class.java.name)
        )
        this.onUpdate(context, appWidgetManager, ids)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        Log.v("devwidget", "devwidget: onAppWidgetOptionsChanged")
        context?.let { WordOfDayWidgetUtils.logDebug(it, "onAppWidgetOptionsChanged") }
    }

    /**
     * Clears the stored configuration of each removed widget, so a later widget that reuses an id
     * starts as new.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach {
            WidgetPrefs.clearPrefs(context, it)
        }
    }

    /**
     * Called when the last instance is removed; stops the periodic update alarm.
     */
    override fun onDisabled(context: Context?) {
        context?.let {
            WidgetAlarms.cancelAlarm(it)
        }
    }

    /**
     * Called when the first instance is placed: starts the 10-minute alarm, then draws all
     * instances at once instead of waiting for the first alarm.
     */
    override fun onEnabled(context: Context) {
        WidgetAlarms.scheduleAlarm(context)
        WordOfDayWidgetUtils.logDebug(context, "onEnabled")
        WordOfDayWidgetUtils.updateAppWidgets(context, AppWidgetManager.getInstance(context))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class handles the standard widget broadcasts, calling onUpdate, onDeleted,
        // onEnabled and the rest, before the custom actions below are checked.
        super.onReceive(context, intent)
        context?.let { WordOfDayWidgetUtils.logDebug(it, "onReceive ${intent?.action}") }
        if (context == null || intent == null) return

        when (intent.action) {
            ACTION_CHANGE_FAVORITE -> {
                // Bundle.getInt gives 0 for a missing key, so the null check below only rejects an
                // intent with no extras; a missing id or item id goes on as 0.
                val id = intent.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
                val itemId = intent.extras?.getInt("item_id")
                if (id != null && itemId != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    WordOfDayWidgetUtils.updateAppWidget(
                        context,
                        appWidgetManager,
                        id,
                        WidgetAction.ItemSelected(itemId)
                    )
                }
            }
            // Sent by the alarm from WidgetAlarms.
            ACTION_UPDATE -> refreshWidgets(context)
            Intent.ACTION_BOOT_COMPLETED -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                WordOfDayWidgetUtils.updateAppWidgets(context, appWidgetManager)
            }
            ACTION_RELOAD -> {
                intent.extras?.let {
                    // As above, a missing widget id reads as 0.
                    val id = it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    WordOfDayWidgetUtils.updateAppWidget(context, appWidgetManager, id)
                }
            }
            ACTION_WORD_LIST_CLICK -> {
                // A missing "item_id" opens item 0.
                val itemId = intent.getIntExtra("item_id", 0)
                val appIntent = Intent(context, MainActivity::class.java)
                // Needed because the activity is started from a receiver context, not from an
                // activity.
                appIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Puts the id in the action as well, e.g. item 42 gives "OPEN_ITEM_42".
                appIntent.action = "OPEN_ITEM_$itemId"
                appIntent.putExtra(DictItem.ITEM_ID_KEY, itemId)
                appIntent.putExtra("FROM_WIDGET", true)
                context.startActivity(appIntent)
            }
            ACTION_WORD_SPEAK -> {
                val speechIntent = Intent(context, SpeechService::class.java)
                Log.v("dev", "devspeech: start service")
                // Passes the text and locale through as they came; either may be null if the
                // extras lack them.
                speechIntent.putExtra("EXTRA_TEXT", intent.extras?.getString("EXTRA_TEXT"))
                speechIntent.putExtra("EXTRA_LOCALE", intent.extras?.getString("EXTRA_LOCALE"))
                // A failure to start the speech service is printed and dropped, so the receiver
                // still returns normally.
                try {
                    ContextCompat.startForegroundService(context, speechIntent)
                } catch (ex: RuntimeException) {
                    ex.printStackTrace()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The full id list is only used in the debug log; only the ids passed in are redrawn.
        val mWidgetManager = AppWidgetManager.getInstance(context)
        val ids = mWidgetManager.getAppWidgetIds(ComponentName(context.packageName, WordOfDayWidget::class.java.name ))
        val message = appWidgetIds.joinToString()
        WordOfDayWidgetUtils.logDebug(context, "onUpdate: $message -\n ${ids.joinToString()}")
        for (appWidgetId in appWidgetIds) {
            WordOfDayWidgetUtils.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
