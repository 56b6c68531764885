/*
 * Drops the held list's last element and reassigns the list so observers are notified; null or
 * empty becomes a new empty list.
 */
package app.ui

import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<MutableList<T>>.removeLastItem() {
    if(value == null || value.isNullOrEmpty()){
        value = mutableListOf()
    } else {
        val list = value
        list?.removeAt(list.size - 1)
        value = list
    }
}
