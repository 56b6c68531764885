/*
 * Binds each AppUnit of a shared list to a row: localized title and description, language flags
 * and names, an install status for dictionaries, a remote icon and a pin button. Every value is
 * read again on each bind from the unit, the current locale and the dictionary configuration, so
 * calling update() after any of them changes refreshes all rows. Taps go to the listener as it is
 * at click time, so rows bound before setListener still report once it is set.
 */
package app.dictionary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnitType;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * Lists the catalogue's AppUnit rows (dictionaries and apps) for AppsFragment. The list object is
 * the fragment's own, refilled in place, so update() only redraws. A tap on a row opens the unit,
 * a tap on its pin toggles the pin; both go to the listener set with setListener.
 */
public class AppUnitAdapter extends RecyclerView.Adapter {
    /**
     * Implemented by the host; both calls pass the unit the row was bound to.
     */
    public interface OnUnitActionListener {
        void onPinRequested(AppUnit unit);

        void onUnitOpened(AppUnit unit);
    }

    private final Activity activity;
    /**
     * Raw list of AppUnit shared with the caller; the adapter never copies or changes it, and its
     * changes reach the screen only after update().
     */
    private final List units;
    private OnUnitActionListener listener;

    private static class UnitViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView descriptionText;
        TextView languageText;
        TextView statusText;
        ImageView iconView;
        ImageView pinButton;

        UnitViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(IdRes.unitTitle);
            descriptionText = (TextView) itemView.findViewById(IdRes.unitDescription);
            languageText = (TextView) itemView.findViewById(IdRes.unitLanguage);
            statusText = (TextView) itemView.findViewById(IdRes.unitStatus);
            iconView = (ImageView) itemView.findViewById(IdRes.unitIcon);
            pinButton = (ImageView) itemView.findViewById(IdRes.unitPin);
        }
    }

    public AppUnitAdapter(Activity activity, List units) {
        this.activity = activity;
        this.units = units;
    }

    public void setListener(OnUnitActionListener listener) {
        this.listener = listener;
    }

    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(LayoutRes.appUnitItem, parent, false);
        return new UnitViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UnitViewHolder viewHolder = (UnitViewHolder) holder;
        AppUnit unit = (AppUnit) units.get(position);
        // This language code picks the localized text of every field read below.
        String language = LocaleUtils.getLocale(activity).getLanguage();

        viewHolder.titleText.setText(unit.getTitle().getData(language));
        String information = unit.getInformation() != null ? unit.getInformation().getData(language) : null;
        viewHolder.descriptionText.setText(information != null ? information : "");
        // An empty but non-null information keeps the view visible with no text.
        viewHolder.descriptionText.setVisibility(information == null ? View.GONE : View.VISIBLE);

        // Flags and language names of the unit's first ("1") and second ("2") language.
        StringBuilder flags = new StringBuilder();
        StringBuilder names = new StringBuilder();
        if (unit.language != null) {
            for (String key : new String[]{"1", "2"}) {
                String localeKey = unit.language.getData(key);
                // A missing or empty key is skipped, so a unit with only language "2" shows one
                // flag and one name with no separator.
                if (localeKey == null || localeKey.isEmpty()) continue;
                // Separators go in only before a second entry: for two languages the text is
                // flag1, space, flag2, two spaces, name1, comma, name2.
                if (names.length() > 0) {
                    flags.append(" ");
                    names.append(", ");
                }
                flags.append(Helper.getCountryFlagEmoji(new Locale(AppLanguage.getLanguageCode(localeKey), AppLanguage.getCountryCode(localeKey))));
                // The name comes from the language part alone, shown in the device's default
                // locale.
                names.append(new Locale(AppLanguage.getLanguageCode(localeKey)).getDisplayLanguage());
            }
        }
        viewHolder.languageText.setText(flags + "  " + names);
        // Hidden when neither key yielded a language, so the two-space separator alone is never
        // shown.
        viewHolder.languageText.setVisibility(names.length() > 0 ? View.VISIBLE : View.GONE);

        // Status: the active unit, the default one, installed, or for apps the store size.
        String status = "";
        // Only dictionary databases get a status; other unit types show an empty string.
        if (unit.getType() == AppUnitType.DictionaryDatabase) {
            AppUnit activeUnit = DictionaryConfiguration.getActiveAppUnit(activity);
            AppUnit defaultUnit = DictionaryConfiguration.getDefaultAppUnit(activity);
            boolean installed = AppUnitUtils.isInstalledAndAvailable(unit.getUid(), activity);
            // Active wins only when the unit is also installed; an active but missing unit falls
            // through to default, installed or size, in that order.
            if (activeUnit != null && unit.getUid().equals(activeUnit.getUid()) && installed) {
                status = activity.getString(app.resources.StringIds.unit_active);
            } else if (defaultUnit != null && unit.getUid().equals(defaultUnit.getUid())) {
                status = activity.getString(app.resources.StringIds.unit_default);
            } else if (installed) {
                status = activity.getString(app.resources.StringIds.unit_installed);
            } else {
                // Not installed and neither active nor default: the download size from the
                // catalogue.
                status = Helper.formatFileSize(unit.getSize());
            }
        }
        viewHolder.statusText.setText(status);

        if (unit.icon != null && unit.icon.getData(language) != null) {
            // The icon text is used as a format pattern filled with the unit's uid; a failed load
            // shows the placeholder.
            Picasso.get().load(String.format(unit.icon.getData(language), unit.getUid()))
                    .error(ColorRes.appIconPlaceholder)
                    .into(viewHolder.iconView);
        } else {
            // Setting the placeholder here also replaces the image left from the unit this
            // recycled view showed before.
            viewHolder.iconView.setImageResource(ColorRes.appIconPlaceholder);
        }

        // A pin timestamp above zero means pinned; pinned pins are drawn opaque, unpinned ones at
        // 30% alpha, both tinted with the primary colour.
        boolean pinned = AppUnitUtils.getPinnedTimeStamp(unit.getUid(), activity) > 0;
        viewHolder.pinButton.setAlpha(pinned ? 1f : 0.3f);
        viewHolder.pinButton.setColorFilter(AppUtils.getPrimaryColor(activity));
        // Listeners are replaced on every bind and capture this position's unit, so a recycled
        // view reports the unit it shows now.
        viewHolder.pinButton.setOnClickListener(v -> {
            if (listener != null) listener.onPinRequested(unit);
        });
        viewHolder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onUnitOpened(unit);
        });
    }
}
