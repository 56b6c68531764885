/*
 * Builds the RemoteViews for each placed word-of-the-day widget from its saved per-widget
 * preferences and a dictionary item, then pushes them through AppWidgetManager. updateAppWidgets
 * finds every widget id of WordOfDayWidget and calls updateAppWidget for each. updateAppWidget
 * reads the widget's settings and picks the item: a selected item when the action is ItemSelected,
 * otherwise one chosen by the widget type. It then wires the list adapter, buttons and click
 * targets. The PendingIntent helpers target MainActivity or WordOfDayWidget broadcasts, so taps
 * come back to the widget provider as actions.
 */
package com.bravolor.mainmodel.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import app.dictionary.DictItem
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringIds
import app.ui.setVisible
import app.widget.WidgetPrefs
import com.bravolor.mainmodel.MainActivity
import com.bravolor.mainmodel.helper.AppDatabaseHelper
import com.bravolor.mainmodel.helper.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import wordle.keyboard.DateHelper

/**
 * Builds and pushes the widget's RemoteViews; the widget classes call these through the object name.
 */
object WordOfDayWidgetUtils {
    /**
     * The extra setup in apply runs after the flags are set, so callers can add an action and
     * extras. The PendingIntent is created with request code 0 and FLAG_IMMUTABLE, so only the
     * intent's action and data can tell two of these apart.
     */
    fun createActivityPendingIntent(context: Context, requestCode: Int, apply: Intent.() -> Unit = {}): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            apply.invoke(this)
        }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The widget id is the request code and the action differs per button, so each widget and
     * button gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing
     * one, such as a new item_id on each refresh.
     */
    fun createBroadcastPendingIntent(context: Context, action: String, appWidgetId: Int, className: Class<*> = WordOfDayWidget::class.java, apply: Intent.() -> Unit = {}): PendingIntent {
        val intent = Intent(context, className).apply {
            setAction(action)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            apply.invoke(this)
        }
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Looks up a drawable by name in this package. Android returns 0 when no drawable has that
     * name.
     */
    fun getDrawableResourceId(context: Context, name: String?) : Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun logDebug(context: Context, message: String) {
        Log.v("devwidget", "devwidget: $message")
    }


    fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        intentAction: WidgetAction = WidgetAction.Cleared
    ) {
        // The body runs in a new coroutine on the main dispatcher, so this method returns before
        // the views are built or pushed.
        CoroutineScope(Dispatchers.Main).launch {
            logDebug(context, "updateAppWidget: start: $appWidgetId")


            // Each setting falls back to its default when this widget has none saved. With no
            // settings the type is 0, the text size is 1 (18sp below), the color type is 2 and the
            // app name is shown.
            val widgetType = WidgetPrefs.getValue(context, appWidgetId, "widget_type", 0) as Int
            val widgetColor = WidgetPrefs.getValue(context, appWidgetId, "widget_color", WordOfDayWidgetConfigureActivity.determineTransparentColor()) as Int
            val textSizeType = WidgetPrefs.getValue(context, appWidgetId, "widget_text_size", 1) as Int
            val colorType = WidgetPrefs.getValue(context, appWidgetId, "widget_color_type", 2) as Int
            val showAppName = WidgetPrefs.getValue(context, appWidgetId, "widget_show_app_name", true) as Boolean

            val v = RemoteViews(context.packageName, LayoutRes.wordOfDayWidget)



            v.setVisible(IdRes.loading, false)
            v.setVisible(IdRes.appName, showAppName)


            // Color type 1 applies widgetColor as a color value. Color type 2 applies the same
            // integer as a background resource id. Any other value keeps the layout's background.
            when(colorType) {
                1 ->  {
                    v.setInt(IdRes.widgetRoot, "setBackgroundColor", widgetColor)
                }
                2 ->  {
                    v.setInt(IdRes.widgetRoot, "setBackgroundResource", widgetColor)
                }
            }

            // Size 0 gives 14sp, 1 gives 18sp and 2 gives 22sp, for both title and category. Other
            // values keep the layout's sizes.
            when(textSizeType) {
                0 ->  {
                    v.setTextViewTextSize(IdRes.title, TypedValue.COMPLEX_UNIT_SP, 14f)
                    v.setTextViewTextSize(IdRes.category, TypedValue.COMPLEX_UNIT_SP, 14f)
                }
                1 ->  {
                    v.setTextViewTextSize(IdRes.title, TypedValue.COMPLEX_UNIT_SP, 18f)
                    v.setTextViewTextSize(IdRes.category, TypedValue.COMPLEX_UNIT_SP, 18f)
                }
                2 ->  {
                    v.setTextViewTextSize(IdRes.title, TypedValue.COMPLEX_UNIT_SP, 22f)
                    v.setTextViewTextSize(IdRes.category, TypedValue.COMPLEX_UNIT_SP, 22f)
                }
                else -> {}
            }

            logDebug(context, "widget type: $widgetType")

            // Type 0 or an unknown type leaves the header with the layout's own text.
            val titleOfTheDay = when(widgetType) {
                1 -> context.getString(StringIds.titleDaily)
                2 -> context.getString(StringIds.titleSpecial)
                3 -> context.getString(StringIds.titleRandom)
                4 -> context.getString(StringIds.titleByLink)
                else -> null
            }

            if(titleOfTheDay != null) {
                v.setTextViewText(IdRes.header, titleOfTheDay)
            }


            v.setOnClickPendingIntent(IdRes.reload, createBroadcastPendingIntent(context, WordOfDayWidget.ACTION_RELOAD, appWidgetId))

            val dbHelper = AppDatabaseHelper.getInstance(context, null)

            // A selected item overrides the widget type. Its favorite is toggled first, so
            // getItemDetails reads the item after that change. Otherwise type 1 loads the item for
            // today's day count since 2000.
            val item = when(intentAction) {
                is WidgetAction.ItemSelected -> {
                    dbHelper.toggleFavorite(intentAction.itemId, false)
                    dbHelper.getItemDetails(intentAction.itemId, false, false)
                }
                else -> when(widgetType) {
                    1 -> dbHelper.loadItemAt(DateHelper().getDaysSince2000(), context)
                    2 -> dbHelper.loadSpecialItem(context)
                    3 -> dbHelper.loadRandomItem(context)
                    4 -> dbHelper.loadDailyItem(context)
                    else -> null
                }
            }


            if (item != null) {
                logDebug(context, "item: ${item.id}")
                logDebug(context, "item: ${item.title}")
                logDebug(context, "item: ${item.lang}")

                val svcIntent = Intent(context, WidgetService::class.java)
                // The item body travels as an extra for WidgetService to render in the list. The
                // text size lets the list rows match the title size.
                svcIntent.putExtra("data", item.readBody(context))
                svcIntent.putExtra("id", item.id)
                svcIntent.putExtra("text_size", textSizeType)
                svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Extras are ignored when intents are compared, so encoding the whole intent,
                // widget id included, as its data URI keeps each widget's adapter intent distinct.
                // Without it, widgets could share one list factory.
                svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)))

                val viewId = IdRes.list

                // The widget id is the request code, so each widget keeps its own template and
                // FLAG_UPDATE_CURRENT only refreshes that widget's extras.
                v.setPendingIntentTemplate(
                    viewId,
                    PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        Intent(context, WordOfDayWidget::class.java)
                            .setAction(WordOfDayWidget.ACTION_WORD_LIST_CLICK)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                        if (Build.VERSION.SDK_INT >= 31) {
                            // On API 31 and later, the template must be mutable so that each list
                            // row's fill-in intent can be merged into it when tapped.
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                    )
                )

                v.setRemoteAdapter(viewId, svcIntent)
                // Tells the collection to reload its rows even if the adapter intent is unchanged
                // from the last update.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, viewId)


                v.setVisible(IdRes.favorite, true)
                v.setVisible(IdRes.reload, true)
                // The title is stored as HTML and rendered as styled text.
                v.setTextViewText(IdRes.title, Html.fromHtml(item.title))


                val catMode = AppUtils.isCategoryModeEnabled(context)
                val catItem = item.categoryItem

                // The category row appears only when category mode is on and the item has a
                // category. Otherwise it is hidden.
                if (catMode && catItem != null) {
                    v.setTextViewText(IdRes.category, catItem.title)
                    v.setVisible(IdRes.category, true)
                } else {
                    v.setVisible(IdRes.category, false)
                }

                // Favorite values other than 0 or 1 leave the icon as set by the layout or the
                // previous update.
                when(item.favorite) {
                    0 -> v.setImageViewResource(IdRes.favorite, ColorRes.favoriteOff)
                    1 -> v.setImageViewResource(IdRes.favorite, ColorRes.favoriteOn)
                }

                // Language 0 needs first-language TTS support and language 1 needs second-language
                // support. Any other language value hides the speaker.
                if (item.lang == 0 && AppUtils.isTtsFirstLangSupported(context)) {
                    v.setVisible(IdRes.speaker, true)
                } else if (item.lang == 1 && AppUtils.isTtsSecondLangSupported(context)) {
                    v.setVisible(IdRes.speaker, true)
                } else {
                    v.setVisible(IdRes.speaker, false)
                }

                v.setOnClickPendingIntent(
                    IdRes.speaker,
                    createBroadcastPendingIntent(context, WordOfDayWidget.ACTION_WORD_SPEAK, appWidgetId) {
                        putExtra("EXTRA_TEXT", item.title)
                        // Any language other than 1 speaks with the first language's locale. Flags
                        // follow the same rule below.
                        putExtra(
                            "EXTRA_LOCALE", if (item.lang == 1) {
                                AppUtils.getTtsSecondLang(context)
                            } else {
                                AppUtils.getTtsFirstLang(context)
                            }
                        )
                    })

                if (AppUtils.isTwoLanguageSupported(context)) {
                    v.setVisible(IdRes.flag, true)

                    val countryCode = if (item.lang == 1) {
                        AppUtils.getSecondLanguageCountryCode(context)
                    } else {
                        AppUtils.getFirstLanguageCountryCode(context)
                    }
                
                    // The country code names a drawable. If none matches, the resource id is 0.
                    v.setImageViewResource(IdRes.flag, getDrawableResourceId(context, countryCode))
                } else {
                    v.setVisible(IdRes.flag, false)
                }

                v.setOnClickPendingIntent(IdRes.favorite, createBroadcastPendingIntent(context, WordOfDayWidget.ACTION_CHANGE_FAVORITE, appWidgetId) {
                    putExtra("item_id", item.id)
                })

                // The action includes the item id, so opening different items yields different
                // activity PendingIntents even though all use request code 0.
                val openItemIntent = createActivityPendingIntent(context, item.id) {
                    action = "OPEN_ITEM_${item.id}"
                    putExtra(DictItem.ITEM_ID_KEY, item.id)
                    putExtra("FROM_WIDGET", true)
                }

                v.setOnClickPendingIntent(IdRes.widgetRoot, openItemIntent)
            } else {
                // With no item, the list adapter gets no data extra, so the list shows the empty
                // view. The category text is cleared and a tap on the widget opens the app with no
                // item.
                v.setTextViewText(IdRes.title, context.getString(StringIds.noItem))

                val svcIntent = Intent(context, WidgetService::class.java)
                svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)))

                val viewId = IdRes.list
                v.setRemoteAdapter(viewId, svcIntent)
                v.setEmptyView(viewId, IdRes.emptyView)
                v.setTextViewText(IdRes.category, "")

                v.setOnClickPendingIntent(IdRes.widgetRoot, createActivityPendingIntent(context, 0))
            }

            // Nothing reaches the home screen until this call. Every view change above only edits
            // the local RemoteViews.
            appWidgetManager.updateAppWidget(appWidgetId, v)
            logDebug(context, "updateAppWidget: end: $appWidgetId")
        }
    }

    fun updateAppWidgets(context: Context, appWidgetManager: AppWidgetManager) {
        // Only widgets of the WordOfDayWidget provider in this package are refreshed.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context.packageName, WordOfDayWidget::class.java.name))

        logDebug(context, "updateAppWidgets: ${appWidgetIds.joinToString()}")
        for (id in appWidgetIds) {
            // Each id launches its own coroutine with the default Cleared action, so each widget
            // reloads the item for its own type and the widgets may finish in any order.
            updateAppWidget(context, appWidgetManager, id)
        }
    }
}
