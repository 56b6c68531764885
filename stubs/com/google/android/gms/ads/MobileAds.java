package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve. It
 * starts nothing: no ad is ever loaded or shown.
 */
public class MobileAds {

    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
    }
}
