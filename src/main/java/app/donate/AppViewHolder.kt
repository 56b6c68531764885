/*
 * Holds the views of one app row for a RecyclerView, looking each one up by id once when the
 * holder is built, so binding code reads fields instead of searching the layout again.
 */
package app.donate

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R

class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  val appIcon: ImageView
  val appTitle: TextView
  val appDescription: TextView
  private val googlePlayBadge: View
  val installButton: Button
  val halfStar: View
  val fullStar: View
  val emptyStar: View

  /**
   * Each findViewById result is assigned to a non-null property, so the row layout must contain
   * every one of these ids or construction throws.
   */
  init {
    appIcon = itemView.findViewById(R.id.app_icon)
    appTitle = itemView.findViewById(R.id.app_title)
    appDescription = itemView.findViewById(R.id.app_description)
    googlePlayBadge = itemView.findViewById(R.id.google_play_badge)
    installButton = itemView.findViewById(R.id.app_install_button)
    halfStar = itemView.findViewById(R.id.half_star)
    fullStar = itemView.findViewById(R.id.full_star)
    emptyStar = itemView.findViewById(R.id.empty_star)
  }
}
