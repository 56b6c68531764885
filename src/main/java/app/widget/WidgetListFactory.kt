/*
 * Supplies the rows of a home-screen widget's collection view, built entirely from the intent
 * passed in. The init block reads the widget id, a text-size code and an optional "data" string
 * with its "id" extra, so the list holds zero or one ListItem and is never reloaded. getViewAt
 * renders that item as HTML at the chosen size and attaches a click fill-in intent carrying its
 * id.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.TypedValue
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import logging.Logger
import app.resources.R
import java.util.ArrayList

class WidgetListFactory(private val context: Context, private val intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    private var appWidgetId = 0
    private val items = ArrayList<ListItem>()
    private var textSize = 1

    override fun onCreate() {
        Logger.debug("onCreate")
    }

    override fun getItemId(canonicalPosition: Int): Long {
        return canonicalPosition.toLong()
    }

    /**
     * Positions serve as ids, which stays consistent because the list is fixed after construction.
     */
    override fun hasStableIds(): Boolean {
        return true
    }


    /**
     * Only logs, so a host refresh shows the same items read in init.
     */
    override fun onDataSetChanged() {
        Logger.debug( "onDataSetChanged")
    }

    override fun onDestroy() {

    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.word_widget_listview_item)

        // Position must be below getCount, otherwise the list index throws.
        val listItem = items[position]
        views.setTextViewText(R.id.list_item_text, Html.fromHtml(listItem.content))

        // 0 = small, 1 = medium, 2 = large
        when (textSize) {
            // Codes outside 0 to 2 match no branch and keep the layout's own text size.
            0 ->
                views.setTextViewTextSize(R.id.list_item_text, TypedValue.COMPLEX_UNIT_SP, 14.0f)
            1 ->
                views.setTextViewTextSize(R.id.list_item_text, TypedValue.COMPLEX_UNIT_SP, 18.0f)
            2 ->
                views.setTextViewTextSize(R.id.list_item_text, TypedValue.COMPLEX_UNIT_SP, 22.0f)
        }

        // Next, set a fill-intent, which will be used to fill in the pending intent template
        // that is set on the collection view.
        val fillInIntent = Intent()
        // Only the item id travels with the click; it is merged into the collection's pending
        // intent template.
        fillInIntent.putExtra("item_id", listItem.id)
        views.setOnClickFillInIntent(R.id.list_item_container, fillInIntent)
        return views
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    init {
        // A null intent gives 0 here, not INVALID_APPWIDGET_ID.
        appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID)?:0
        // Missing extra or null intent both fall back to 1, the medium size.
        textSize = intent?.getIntExtra("text_size",
            1)?:1
        if (intent != null) {
            intent.getStringExtra("data")?.let {
                // Falls back to 0 when the intent has no "id" extra.
                val id = intent.getIntExtra("id", 0)
                items.add(ListItem(id, it))
            }

        }
    }
}
