/*
 * Stores a parcelable or a collection as a Gson JSON string under the given key; a null parcelable
 * is written as the text "null".
 */
package app.ui

import android.content.SharedPreferences
import android.os.Parcelable
import com.google.gson.Gson

fun SharedPreferences.Editor.putParcelable(key: String, parcelable: Parcelable?) {
    putString(key, Gson().toJson(parcelable))
}

fun SharedPreferences.Editor.putCollection(key: String, collection: Collection<Any>) {
    putString(key, Gson().toJson(collection))
}
