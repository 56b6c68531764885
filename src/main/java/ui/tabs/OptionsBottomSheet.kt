/*
 * Shows a bottom sheet with an optional header and a list of OptionItem rows. A RecyclerView
 * adapter built in onCreateView binds each row's text, description and icon. A tap passes a
 * position to listener and then closes the sheet. In wide landscape screens the sheet is narrowed
 * in onResume. Options and listener live only in memory, so a sheet restored from saved state
 * closes at once.
 */
package ui.tabs

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ListPanelBinding
import app.resources.IdRes
import app.resources.LayoutRes
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class OptionsBottomSheet(
    private val title: String? = null,
    private val subtitle: String? = null,
    val list: List<OptionItem> = emptyList()
) : BottomSheetDialogFragment() {
    /**
     * Gets the chosen position just before the sheet dismisses itself; when null, a tap only
     * closes the sheet.
     */
    var listener: OnItemSelectedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The framework recreates the sheet through the empty constructor, without its options
        // and listener, so a restored sheet closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        
        // attachToRoot is false because the fragment attaches the returned root view itself.
        return ListPanelBinding.inflate(inflater, container, false).also { binding ->
            title?.let {
                binding.emptyView.text = it
                binding.emptyView.visibility = View.VISIBLE
            }
            subtitle?.let {
                binding.titleView.text = it
                binding.titleView.visibility = View.VISIBLE
            }
            binding.recyclerView.apply {
                // The list is fixed for the sheet's lifetime, so the RecyclerView's own size does
                // not depend on its contents.
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(activity)
                adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
                        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(
                            LayoutRes.bottomSheetItem, parent, false))
                    }

                    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                        val item = list[position]
                        if (item.title != null) {
                            holder.titleView.visibility = View.VISIBLE
                            holder.titleView.text = item.title
                        }
                        else holder.titleView.visibility = View.GONE
                        if (item.titleResId != null) {
                            holder.titleView.visibility = View.VISIBLE
                            holder.titleView.setText(item.titleResId!!)
                        }
                        else holder.titleView.visibility = View.GONE

                        if (item.description != null) {
                            holder.descriptionView.visibility = View.VISIBLE
                            holder.descriptionView.text = item.description
                        }
                        else holder.descriptionView.visibility = View.GONE
                        if (item.descriptionResId != null) {
                            holder.descriptionView.visibility = View.VISIBLE
                            holder.descriptionView.setText(item.descriptionResId!!)
                        }
                        else holder.descriptionView.visibility = View.GONE

                        if (item.icon != null) {
                            holder.iconView.visibility = View.VISIBLE
                            holder.iconView.setImageDrawable(item.icon)
                        }
                        else holder.iconView.visibility = View.GONE
                        if (item.iconResId != null) {
                            holder.iconView.visibility = View.VISIBLE
                            holder.iconView.setImageResource(item.iconResId!!)
                        }
                        else holder.iconView.visibility = View.GONE

                        holder.itemView.setOnClickListener {
                            // An item's own position, when set, takes the place of its adapter
                            // index; for example, the row at index 2 with position 7 reports 7.
                            listener?.onItemSelected(item.position ?: position)
                            // Every tap closes the sheet, whether or not a listener is set.
                            dismiss()
                        }
                    }

                    override fun getItemCount(): Int {
                        return list.size
                    }

                }
            }
        }.root
    }

    override fun onResume() {
        super.onResume()
        // Only in landscape with a screen wider than 450 dp is the sheet set to 450 dp wide and
        // full height; in all other cases it keeps the dialog's default size.
        context?.resources?.configuration?.let {
            if(it.orientation == Configuration.ORIENTATION_LANDSCAPE && it.screenWidthDp > 450) {
                dialog?.window?.setLayout(dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    private fun dpToPx(dp: Int) : Int {
        // Rounds to the nearest pixel using the system display density; for example, at density
        // 2.75, 450 dp gives 1237.5 + 0.5 = 1238 px.
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Looks up the three child views once per holder; the non-null assertions throw if the item
     * layout lacks any of these ids.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById<ImageView>(IdRes.icon)!!
        val titleView: TextView = itemView.findViewById<TextView>(IdRes.title)!!
        val descriptionView: TextView = itemView.findViewById<TextView>(IdRes.description)!!
    }

    /**
     * A single row's data. position, when not null, replaces the adapter index that is reported to
     * the listener.
     */
    class OptionItem {
        var position: Int? = null
        var icon: Drawable? = null
            private set
        var iconResId: Int? = null
        var title: String? = null
            private set
        var titleResId: Int? = null
        var description: String? = null
            private set
        var descriptionResId: Int? = null
            private set
    }

    /**
     * Called with the reported position of the tapped row, before the sheet dismisses.
     */
    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }

    private companion object {

    }
}
