package com.bravolor.mainmodel.helper;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.dictionary.SettingItem;
import app.resources.StringIds;

/**
 * The favorite toolbar item. Its state is the entry's favorite flag; a tap adds the entry to the
 * favorites table at once and asks before removing it.
 */
public class DialogChoicePreference extends SettingItem {

    private boolean enabled;

    public DialogChoicePreference(int id, int titleRes, int iconRes, int tooltipRes) {
        super(id, titleRes, iconRes, tooltipRes);
    }

    public void applyEnabledState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * For a favorite entry, asks whether to remove it: yes removes it from the favorites and gives
     * onFavoriteRemoved. For any other entry, the entry is added to the favorites at once and
     * onFavoriteAdded runs. The item's state follows the stored result.
     */
    public void showChoiceDialog(boolean isFavorite, final int itemId, final Context context, final ChoiceCallback callback) {
        final AppDatabaseHelper database = AppDatabaseHelper.getInstance(context, null);
        if (!isFavorite) {
            if (database.toggleFavorite(itemId, true) == AppDatabaseHelper.ACTION_INIT) {
                applyEnabledState(true);
                if (callback != null) callback.onFavoriteAdded();
            }
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(StringIds.removeFavoriteConfirm)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (database.toggleFavorite(itemId, false) == AppDatabaseHelper.ACTION_UPDATE) {
                        applyEnabledState(false);
                        if (callback != null) callback.onFavoriteRemoved();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface ChoiceCallback {
        /** The entry is removed from favorites. */
        void onFavoriteRemoved();

        /** The entry is added to favorites. */
        void onFavoriteAdded();
    }
}
