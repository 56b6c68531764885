/*
 * Binds each SettingItem to a toolbar button: icon, accessibility text, an active look, an
 * optional count badge and colour tint, and a help button for special items. The active state is
 * read from the item's own kind on each bind, so changing an item and notifying the adapter
 * redraws it. Clicks go to the one listener given at construction: header plain items go to
 * onItemToggle, all others to onItemTap with the button as anchor, and help or a long press on
 * special items to onHelpClicked.
 */
package app.dictionary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.DialogChoicePreference;

import java.util.List;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The entry page's toolbar row: one button per SettingItem. A tap runs the item (a speaking item
 * that is active stops through onItemToggle); special items carry a help button and answer a
 * long press with onHelpClicked.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemHolder> {

    private final Context context;
    private final OnItemActionListener listener;
    /**
     * Raw list of SettingItem; null is allowed and counts as empty.
     */
    private final List items;

    public ItemListAdapter(Context context, OnItemActionListener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.descriptionToolbarItem, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        final SettingItem item = (SettingItem) items.get(position);
        holder.icon.setImageResource(item.iconRes);
        // The title string serves as the content description, since the button shows only an icon.
        holder.itemView.setContentDescription(context.getString(item.titleRes));

        boolean active = false;
        String badge = null;
        Integer tint = null;
        // Each item kind keeps its active state differently; a kind not listed here is always
        // drawn inactive.
        if (item instanceof DialogChoicePreference) {
            active = ((DialogChoicePreference) item).isEnabled();
        } else if (item instanceof ToggleItem) {
            ToggleItem toggle = (ToggleItem) item;
            active = toggle.isToggled();
            // Badge and tint apply only while toggled: a toggled item with count 3 shows "3", an
            // untoggled one shows no badge whatever its count.
            if (active && toggle.getCount() > 0) badge = String.valueOf(toggle.getCount());
            if (active && toggle.getColor() != 0) tint = toggle.getColor();
        } else if (item instanceof ShareItem) {
            active = ((ShareItem) item).isActive();
        } else if (item instanceof PlainItem) {
            active = ((PlainItem) item).isHeader();
        }
        holder.itemView.setActivated(active);
        holder.icon.setAlpha(active ? 1f : 0.7f);
        // Clearing the tint with null matters because holders are recycled; otherwise a previous
        // item's colour would stay on the icon.
        ImageViewCompat.setImageTintList(holder.icon, tint == null ? null : ColorStateList.valueOf(tint));
        holder.badge.setText(badge == null ? "" : badge);
        holder.badge.setVisibility(badge == null ? View.GONE : View.VISIBLE);
        holder.help.setVisibility(item.isSpecial() ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            if (listener == null) return;
            if (item instanceof PlainItem && ((PlainItem) item).isHeader())
                listener.onItemToggle(item);
            else
                listener.onItemTap(item, holder.itemView);
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false for ordinary items leaves the long press unconsumed.
            if (listener == null || !item.isSpecial()) return false;
            listener.onHelpClicked(item);
            return true;
        });
        holder.help.setOnClickListener(v -> {
            if (listener != null) listener.onHelpClicked(item);
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final ImageView help;
        final TextView badge;

        ItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(IdRes.toolbarItemIcon);
            help = itemView.findViewById(IdRes.toolbarItemHelp);
            badge = itemView.findViewById(IdRes.toolbarItemBadge);
        }
    }

    public interface OnItemActionListener {
        /** The item was tapped; anchorView is its button (null from the "more" menu). */
        void onItemTap(SettingItem item, View anchorView);

        /** The help of a special item (generator source, copy mode). */
        void onHelpClicked(SettingItem item);

        /** An active item (speaking) was tapped again. */
        void onItemToggle(SettingItem item);
    }
}
