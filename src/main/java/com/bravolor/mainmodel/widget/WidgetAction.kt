/*
 * Two widget actions: an item selected by its id, or cleared.
 */
package com.bravolor.mainmodel.widget

sealed class WidgetAction {
    class ItemSelected(val itemId: Int): WidgetAction()
    object Cleared: WidgetAction()
}
