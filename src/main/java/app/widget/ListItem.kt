/*
 * Holds one widget list row: an integer id and HTML-formatted text.
 */
package app.widget

data class ListItem(val id: Int, val content: String) {

}
