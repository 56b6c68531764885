/*
 * Small extensions for views, remote views, preferences, random numbers and strings. Sizes in dp
 * become whole pixels through the display metrics, and setMargins uses that conversion for each
 * margin it is given.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import kotlin.properties.ReadWriteProperty
import kotlin.random.Random
import kotlin.reflect.KProperty

/**
 * The result is truncated toward zero: 1.5 dp at density 1.5 gives 2.25 and then 2 pixels.
 */
fun Context.dpToPx(dp: Float): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        resources.displayMetrics
    ).toInt()
}

fun View.viewDpToPx(dp: Float): Int = context.dpToPx(dp)

/**
 * A null key means the property's name is used as the key. Once set, reads return the cached value
 * and don't see later changes stored under that key elsewhere.
 */
fun SharedPreferences.sharedPrefsInt(defaultValue: Int, key: String?) =
    object : ReadWriteProperty<Any, Int> {
        // Holds the last written value; reads fall back to the preferences until then
        private var cache: Int? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): Int {
            return cache ?: getInt(key ?: property.name, defaultValue)
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            cache = value
            edit().putInt(key ?: property.name, value).apply()
        }
    }

fun View.setMargins(
    left: Float? = null,
    top: Float? = null,
    right: Float? = null,
    bottom: Float? = null
) {
    // Views whose layout params have no margins are left unchanged, and a null argument keeps the
    // current margin; reassigning layoutParams asks for a new layout.
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val p = layoutParams as ViewGroup.MarginLayoutParams
        if(left != null) p.leftMargin = viewDpToPx(left)
        if(top != null) p.topMargin = viewDpToPx(top)
        if(right != null) p.rightMargin = viewDpToPx(right)
        if(bottom != null) p.bottomMargin = viewDpToPx(bottom)
        layoutParams = p
    }
}

/**
 * Scales a float in [0, 1) into [min, max): with 2 and 6, a draw of 0.5 gives 4.
 */
fun Random.randomInRange(min: Float, max: Float): Float = Random.nextFloat() * (max - min) + min

/**
 * GONE gives up the view's space instead of only hiding it.
 */
fun RemoteViews.setVisible(viewId: Int, isVisible: Boolean) {
    setViewVisibility(viewId, if(isVisible) View.VISIBLE else View.GONE)
}

/**
 * The character is added at most once, so "7".padStart(2, "0") gives "07" and "7".padStart(3, "0")
 * also gives "07".
 */
fun String.padStart(length: Int, character: String): String {
    return if(this.length < length) character + this
    else this
}
