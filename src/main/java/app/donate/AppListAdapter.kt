/*
 * Shows a list of AppObject entries as RecyclerView rows with an icon, a title, a description and
 * one star image. Tapping a row or its install button opens the app's page. onCreateViewHolder
 * inflates each row, and onBindViewHolder hands it to bindItem. bindItem fills the views and sets
 * click listeners that capture that row's AppObject. Both listeners lead to openApp, which does
 * nothing when the adapter was built with a null context.
 */
package app.donate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorRes
import app.resources.LayoutRes
import com.bravolor.mainmodel.helper.admanagment.AppObject
import com.squareup.picasso.Picasso
import java.util.Locale

class AppListAdapter(private val appObjects: List<AppObject>, private val context: Context?) : RecyclerView.Adapter<AppViewHolder>() {
    private val locale = Locale.getDefault()
    /**
     * Row taps and install-button taps currently share the same behaviour; the view argument is
     * not used.
     */
    private fun onItemClicked(appObject: AppObject, view: View) {
        openApp(appObject)
    }

    private fun onDetailsClicked(appObject: AppObject, view: View) {
        openApp(appObject)
    }

    /**
     * An explicit url always wins. Otherwise the installed app or the market page opens.
     */
    private fun openApp(appObject: AppObject) {
        // With no context the tap is silently ignored.
        val context = context ?: return
        if (appObject.url != null) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appObject.url)))
        } else {
            // The market URI needs a store app; if none handles it, the catch falls back to the
            // web page.
            val appUrl = "market://details?id=" + appObject.packageId
            val appWebUrl = "https://play.google.com/store/apps/details?id=" + appObject.packageId
            val packageManager = context.packageManager
            // Returns null when the package is not installed or has no launchable activity, which
            // sends control to the store-page branch.
            val launchIntent = packageManager.getLaunchIntentForPackage(appObject.packageId)
            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                context.startActivity(launchIntent)
            } else {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
                } catch (ex: ActivityNotFoundException) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appWebUrl)))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return appObjects.size
    }

    fun bindItem(appViewHolder: AppViewHolder, position: Int) {
        // position comes from RecyclerView and is within 0 until getItemCount().
        val appObject = appObjects[position]
        // The install button is set to visible on every bind; nothing in this adapter hides it.
        appViewHolder.installButton.visibility = View.VISIBLE
        run {
            var imageUrl = appObject.imageUrl
            // A direct imageUrl takes priority. Otherwise the icon's path for the device language
            // is used as a format pattern, with packageId as its argument.
            if (imageUrl == null && appObject.icon != null) {
                imageUrl = String.format(appObject.icon.getPath(locale.language), appObject.packageId)
            }
            if (imageUrl == null) {
                appViewHolder.appIcon.setImageResource(ColorRes.appIconPlaceholder)
            } else {
                // If the download fails, Picasso shows the same placeholder used when no URL
                // exists.
                Picasso.get().load(imageUrl).error(ColorRes.appIconPlaceholder).into(appViewHolder.appIcon)
            }
        }
        appViewHolder.appTitle.text = appObject.title.getText(locale.language)
        if (appObject.rating == null) {
            // A missing rating gets a random value from 0 to 2 inclusive. It is written back into
            // the AppObject, so the row keeps the same star on later binds.
            appObject.rating = (0..2).random()
        }
        // Exactly one star view shows per rating: 0 shows the empty star, 1 the full star, 2 the
        // half star. Any other value hides all three.
        appViewHolder.emptyStar.visibility = if ((appObject.rating == 0)) View.VISIBLE else View.GONE
        appViewHolder.fullStar.visibility = if ((appObject.rating == 1)) View.VISIBLE else View.GONE
        appViewHolder.halfStar.visibility = if ((appObject.rating == 2)) View.VISIBLE else View.GONE
        if (appObject.description != null) {
            appViewHolder.appDescription.visibility = View.VISIBLE
            appViewHolder.appDescription.text = appObject.description.getText(locale.language)
        } else {
            appViewHolder.appDescription.visibility = View.GONE
        }
        // Listeners are replaced on every bind so that a reused holder opens the item now bound,
        // not an earlier one.
        appViewHolder.itemView.setOnClickListener { view: View -> onItemClicked(appObject, view) }
        appViewHolder.installButton.setOnClickListener { view: View -> onDetailsClicked(appObject, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // attachToRoot is false because RecyclerView attaches row views itself.
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.appListItem, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: AppViewHolder, position: Int) {
        bindItem(viewHolder, position)
    }
}
