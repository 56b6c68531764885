package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ads.AppAdItem;

/**
 * Placeholder layout: getAppItem always returns null, setAppItem ignores its argument, and
 * refreshAds and loadAds always throw.
 */
public class AppAdsLayout extends LinearLayout {

    public AppAdItem getAppItem() {
        return null;
    }

    public void setAppItem(AppAdItem appItem) {
    }
    public AppAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshAds() {
        throw null;
    }

    public void loadAds() {
        throw null;
    }
}
