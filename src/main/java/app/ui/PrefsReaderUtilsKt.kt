/*
 * Parses the JSON string stored under key with Gson; the reified T lets the anonymous TypeToken
 * carry List<T> with its element type.
 */
package app.ui

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Reads back a list that putCollection stored as JSON; null when nothing is stored under the key.
 */
inline fun <reified T> SharedPreferences.getParcelableList(key: String): List<T>? {
    val json = getString(key, null) ?: return null
    return Gson().fromJson<List<T>>(json, object : TypeToken<List<T>>() {}.type)
}
