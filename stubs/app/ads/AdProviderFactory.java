package app.ads;

import android.app.Activity;

/**
 * Stand-in for the factory that picks an ad network by the "app_ad_provider" remote config value
 * (ads are not rebuilt here): every name gives the stand-in AdProvider, which shows no ad.
 */
public class AdProviderFactory {
    private final String providerName;
    private final Activity activity;

    public AdProviderFactory(String providerName, Activity activity) {
        this.providerName = providerName;
        this.activity = activity;
    }

    public AdProvider create() {
        return new AdProvider();
    }
}
