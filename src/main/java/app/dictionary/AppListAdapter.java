/*
 * Shows a list of AppObject entries in a RecyclerView. onCreateViewHolder inflates one row layout,
 * AppViewHolder looks up the row's views once, and onBindViewHolder fills the icon, numbered
 * title, badges, description and language line for each position. The icon comes from imageUrl
 * when set; otherwise from the icon's per-language path formatted with the package id; otherwise a
 * placeholder resource is used. A row tap goes through notifyAppClicked to the AppClickListener
 * given by setListener, so the listener has to be set before any row is tapped. The locale used
 * for every text lookup is read once in the constructor.
 */
package app.dictionary;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import logging.Logger;

public class AppListAdapter  extends RecyclerView.Adapter {
    public interface AppClickListener {
        void  onAppSelected(AppObject app);
    }

    /**
     * Captured once in the constructor, so a change to the default locale later is not picked up
     * until a new adapter is made; only its language code is used for lookups.
     */
    private  Locale locale;
    private AppClickListener listener;

    /**
     * Stored by reference, not copied. Every element must be an AppObject because onBindViewHolder
     * casts it, and whoever changes the list must notify the adapter, since getItemCount reads its
     * size directly.
     */
    public List apps;

    private final Context context;

    int textStyle;

    private static class AppViewHolder extends RecyclerView.ViewHolder {
        int currentStyle = -1;

        public TextView titleText;
        public ImageView iconView;
        public TextView descriptionText;
        public TextView languageText;

        public ImageView flagIcon;
        public TextView subtitleText;
        public View installedBadge;
        public View featuredBadge;

        public ImageView checkIcon;
        public View linkIcon;

        public AppViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(IdRes.appTitle);
            iconView = itemView.findViewById(IdRes.appIcon);

            descriptionText = itemView.findViewById(IdRes.appDescription);
            languageText = itemView.findViewById(IdRes.appLanguage);
            flagIcon = itemView.findViewById(IdRes.appFlagIcon);

            subtitleText = itemView.findViewById(IdRes.appSubtitle);

            installedBadge = itemView.findViewById(IdRes.appInstalledBadge);
            featuredBadge = itemView.findViewById(IdRes.appFeaturedBadge);
            checkIcon = itemView.findViewById(IdRes.appCheckIcon);

            linkIcon =  itemView.findViewById(IdRes.appLinkIcon);

        }
    }

    /**
     * Passes only the app to the listener. The listener is called without a null check, so
     * setListener must have been called first.
     */
    private void notifyAppClicked(AppObject app, final  View recyclerView) {

        listener.onAppSelected(app);
    }


    public void setListener(AppClickListener l) {
        this.listener = l;
    }



    /**
     * Keeps the caller's list itself, so later changes to it show up once the adapter is notified.
     */
    public AppListAdapter(Context context, List apps) {
        this.context = context;
        this.apps = apps;

        textStyle = AppUtils.getTextAppearance(context);

        this.locale = Locale.getDefault();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHoldera, int i) {

        AppViewHolder viewHolder = (AppViewHolder) viewHoldera;
        AppObject app = (AppObject)apps.get(i);

        Log.v("morgan", "morgan: " + i + " 22: " + app.packageId    );
        // Icon source priority: an explicit imageUrl wins, then a templated icon path, and with
        // neither a placeholder resource is set directly without a network load.
        if(app.imageUrl == null) {
            if (app.icon == null) {
                viewHolder.iconView.setImageResource(ColorRes.appIconPlaceholder);
            } else {
                String imageUrl = app.icon.getPath(locale.getLanguage());
                // The per-language path acts as a format string that receives the package id. For
                // example, a path ending in "%s.png" with packageId "a.b" becomes one ending in
                // "a.b.png"; a path with no format specifier is returned unchanged.
                imageUrl = String.format(imageUrl, app.packageId);


                Log.v("morgan", "morgan: " + i + " 22: " + imageUrl    );
                // Picasso loads asynchronously into the view and shows the placeholder if the load
                // fails.
                Picasso.get().load(imageUrl)
                        .error(ColorRes.appIconPlaceholder)
                        .into(viewHolder.iconView);
            }
        }
        else {
            Picasso.get().load(app.imageUrl)
                    .error(ColorRes.appIconPlaceholder)
                    .into(viewHolder.iconView);
        }


        Logger.log("app title: %s", app.title.getText(locale.getLanguage()));
        Logger.log("app title: %s", app.title.getText(locale.getLanguage()));
        // isFeatured is a nullable Boolean, and null is treated as not featured.
        boolean isFeatured = app.isFeatured != null && app.isFeatured;

        viewHolder.featuredBadge.setVisibility(isFeatured ? View.VISIBLE:View.GONE);

        viewHolder.flagIcon.setColorFilter(Color.parseColor("#F44336"));
        viewHolder.checkIcon.setColorFilter(Color.parseColor("#009688"));

        // The installed badge shows only for entries without a url whose package Helper reports as
        // enabled on this device.
        viewHolder.installedBadge.setVisibility(app.url == null && Helper.isPackageEnabled(app.packageId, context.getPackageManager()) ? View.VISIBLE : View.GONE);
        // Numbering is one-based: position 0 shows as "1. " followed by the localized title.
        viewHolder.titleText.setText(String.format("%d", i + 1) +  ". " + app.title.getText(locale.getLanguage()));



        // The link icon is visible exactly when url is null, the opposite of this row's url check
        // for the installed badge.
        viewHolder.linkIcon.setVisibility(app.url != null ? View.GONE:View.VISIBLE);

        viewHolder.descriptionText.setText(app.description != null? app.description.getText(locale.getLanguage()):"");
        // INVISIBLE rather than GONE keeps the description's space, so rows with and without a
        // description keep the same height.
        viewHolder.descriptionText.setVisibility(app.description == null ? View.INVISIBLE:View.VISIBLE);

        StringBuilder flagBuilder =new StringBuilder();
        StringBuilder nameBuilder =new StringBuilder();

        // locale1 is split into language and country codes by AppLanguage. The country part picks
        // the flag emoji, and the language part gives a name shown in the device's default display
        // language.
        if(app.language != null) {
            String localeKey =  app.language.locale1;
            flagBuilder.append(Helper.getCountryFlagEmoji(new Locale(AppLanguage.getLanguageCode(localeKey), AppLanguage.getCountryCode(localeKey))));
            nameBuilder.append( (new Locale(AppLanguage.getLanguageCode(localeKey))).getDisplayLanguage());

            // Type 2 entries carry a second language, giving a line of the form "flag1 flag2" plus
            // two spaces plus "Name1, Name2".
            if(app.getType() == 2) {
                String localeKey2 = app.language.locale2;
                flagBuilder.append(" " + Helper.getCountryFlagEmoji(new Locale(AppLanguage.getLanguageCode(localeKey2), AppLanguage.getCountryCode(localeKey2))));
                nameBuilder.append( ", " + (new Locale(AppLanguage.getLanguageCode(localeKey2))).getDisplayLanguage());
            }

            viewHolder.languageText.setText(flagBuilder.toString() + "  " + nameBuilder.toString());
            viewHolder.languageText.setVisibility(View.VISIBLE);
        }
       else
           viewHolder.languageText.setVisibility(View.GONE);
        viewHolder.itemView.setClickable(true);
        // A fresh listener is attached on each bind and captures this position's app, so a
        // recycled view never reports the item it showed before.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                notifyAppClicked(app, v);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View view = inflater.inflate(LayoutRes.appListItem, viewGroup, false);
        return new AppViewHolder(view);
    }



}
