/*
 * Deletes each matching element in place; removing through the iterator keeps the walk valid.
 */
package app.ui

fun <T> MutableList<T>.removeIf(condition: (T) -> Boolean) {
    val iterator = iterator()

    while (iterator.hasNext()) {
        if(condition(iterator.next())) iterator.remove()
    }
}
