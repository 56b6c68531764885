package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import app.ads2.AppAdsManager;
import app.resources.ColorRes;
import app.resources.IdRes;

/**
 * Shows one app of the in-house apps list (AppAdsManager) with its icon, title and description.
 * Each loadAds shows the next app of the ordered list (featured apps come first); with no list the
 * layout stays hidden. refreshAds asks AppAdsManager for a newer list when one is due.
 */
public class AppAdsLayout extends LinearLayout {

    private AppObject appItem;
    private int nextIndex = 0;

    public AppObject getAppItem() {
        return appItem;
    }

    public void setAppItem(AppObject appItem) {
        this.appItem = appItem;
    }
    public AppAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts an update of the stored apps list when one is due; a new list is shown when it has
     * arrived.
     */
    public void refreshAds() {
        AppAdsManager manager = AppAdsManager.getInstance(getContext());
        manager.setListener(result -> {
            if (result.status == AppAdsManager.Status.SUCCESS) {
                post(this::loadAds);
            }
        });
        manager.refresh(false);
    }

    public void loadAds() {
        List<AppObject> apps = AppAdsManager.getInstance(getContext()).getAppList();
        if (apps.isEmpty()) {
            setAppItem(null);
            setVisibility(View.GONE);
            return;
        }
        if (nextIndex >= apps.size()) {
            nextIndex = 0;
        }
        AppObject app = apps.get(nextIndex);
        nextIndex++;
        setAppItem(app);

        String language = Locale.getDefault().getLanguage();
        TextView titleView = (TextView) findViewById(IdRes.adsTitle);
        TextView subtitleView = (TextView) findViewById(IdRes.adsSubtitle);
        ImageView imageView = (ImageView) findViewById(IdRes.adsImage);
        if (titleView != null) {
            titleView.setText(app.title != null ? app.title.getText(language) : app.packageId);
        }
        if (subtitleView != null) {
            subtitleView.setText(app.description != null ? app.description.getText(language) : "");
        }
        if (imageView != null) {
            // As in the apps list: an explicit imageUrl wins, else the icon path with %s = packageId.
            String imageUrl = app.imageUrl;
            if (imageUrl == null && app.icon != null && app.icon.getPath(language) != null) {
                imageUrl = String.format(app.icon.getPath(language), app.packageId);
            }
            if (imageUrl == null) {
                imageView.setImageResource(ColorRes.appIconPlaceholder);
            } else {
                Picasso.get().load(imageUrl).error(ColorRes.appIconPlaceholder).into(imageView);
            }
        }
        setVisibility(View.VISIBLE);
    }
}
