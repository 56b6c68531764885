/*
 * Keeps per-widget settings in one private SharedPreferences file, scoping every key as
 * "appwidget_<widgetId>_<name>". putValue and getValue both branch on runtime type: Int, String
 * and Boolean use the matching typed preference calls, while Parcelable values go through
 * putParcelable on write and Gson JSON parsing on read. Because getValue picks the type from
 * defaultValue, a caller must pass a default of the same type that was stored. clearPrefs deletes
 * eight fixed setting names for a single widget id.
 */
package app.widget

import android.content.Context
import android.os.Parcelable
import app.ui.putParcelable
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

object WidgetPrefs {
    fun clearPrefs(context: Context, appWidgetId: Int) {
        val prefs = context.getSharedPreferences("com.bravolor.model.widget.WordOfDayWidget",
            Context.MODE_PRIVATE)
        val edit = prefs.edit()
        // These suffixes must match the names given to putValue; settings stored under any other
        // name survive clearPrefs.
        edit.remove("appwidget_" + appWidgetId + "_widget_type")
        edit.remove("appwidget_" + appWidgetId + "_widget_color_id")
        edit.remove("appwidget_" + appWidgetId + "_widget_color")
        edit.remove("appwidget_" + appWidgetId + "_widget_new_created")
        edit.remove("appwidget_" + appWidgetId + "_widget_color_type")
        edit.remove("appwidget_" + appWidgetId + "_widget_app_unit_id")
        edit.remove("appwidget_" + appWidgetId + "_widget_show_app_name")
        edit.remove("appwidget_" + appWidgetId + "_widget_text_size")
        // apply writes to disk asynchronously, so the call returns before the file is updated.
        edit.apply()
    }

    fun getValue(context: Context, widgetId: Int, name: String,
            defaultValue: Any?): Any? {
        val prefs = context.getSharedPreferences("com.bravolor.model.widget.WordOfDayWidget",
            Context.MODE_PRIVATE)
        var value: Any? = defaultValue
        // For example, widgetId 5 and name "widget_color" give the key "appwidget_5_widget_color".
        val fullKey = "appwidget_" + widgetId + "_" + name
        // A null or other-typed default is returned unchanged without reading any preference.
        if (defaultValue is Int) {
            value = prefs.getInt(fullKey, defaultValue)
        } else if (defaultValue is String) {
            value = prefs.getString(fullKey, defaultValue)
        } else if (defaultValue is Boolean) {
            value = prefs.getBoolean(fullKey, defaultValue)
        } else if (defaultValue is Parcelable) {
            // A missing or unreadable stored object yields null, not the default
            value = null
            val jsonStr = prefs.getString(fullKey, null)
            if (jsonStr != null) {
                try {
                    // Parses into the runtime class of defaultValue; a syntax error is swallowed
                    // and leaves value null.
                    value = Gson().fromJson(
                        jsonStr, defaultValue.javaClass
                    )
                } catch (e: JsonSyntaxException) {
                }
            }
        }
        return value
    }

    /**
     * A null or unsupported value type puts nothing, though apply still runs.
     */
    fun putValue(context: Context, widgetId: Int, key: String, value: Any?) {
        val fullKey = "appwidget_" + widgetId + "_" + key
        val prefs = context.getSharedPreferences("com.bravolor.model.widget.WordOfDayWidget",
            Context.MODE_PRIVATE)
        val edit = prefs.edit()
        if (value is Int) {
            edit.putInt(fullKey, value)
        } else if (value is String) {
            edit.putString(fullKey, value)
        } else if (value is Parcelable) {
            edit.putParcelable(fullKey, value)
        } else if (value is Boolean) {
            edit.putBoolean(fullKey, value)
        }
        edit.apply()
    }
}
