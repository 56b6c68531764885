/*
 * Reacts to banner events for one SinglePageActivity, reading that activity's adProvider, resumed
 * flag and adContainer directly. A failure with code 2 while the activity is resumed queues a
 * single reload ten seconds later. Showing or hiding the ad switches the container's visibility.
 */
package com.bravolor.mainmodel;

import android.os.Handler;
import android.view.View;

import ads.AdEventListener;

import logging.Logger;

/**
 * Ad event listener that retries failed banners and shows or hides the ad container.
 */
class BannerAdListener extends AdEventListener {

    final SinglePageActivity activity;

    BannerAdListener(SinglePageActivity activity) {
        this.activity = activity;
    }

    /**
     * Reloads the banner only when it is not already shown, so an ad that came in meanwhile stays.
     */
    private void refreshAdIfResumed() {
        // adProvider is checked again because this runs ten seconds after it was queued.
        if (activity.adProvider != null) {
            if (!activity.adProvider.isShown()) {
                activity.adProvider.loadBanner();
            }
        }
    }

    @Override
    public void onAdClicked() {
        Logger.log("onAdClicked");
    }


    @Override
    public void onAdFailed(int errorCode) {
        // Only error code 2 schedules a retry, and only while the activity is resumed, after 10000
        // ms (10 seconds).
        if (errorCode == 2) {
            if (activity.resumed) {
                // Handler() binds to the looper of the thread calling onAdFailed. Each qualifying
                // failure queues its own retry.
                new Handler().postDelayed(this::refreshAdIfResumed, 10000L);
            }
        }
    }

    @Override
    public void onAdShown() {
        // The container is hidden while no ad is shown, so empty space is not left on screen.
        activity.adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdHidden() {
        activity.adContainer.setVisibility(View.GONE);
    }
}
