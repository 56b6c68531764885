package app.ads;

import android.view.View;

import ads.AdEventListener;
import ads.AdProviderListener;
import ads.InterstitialCallback;

/**
 * Stand-in for the app's ad provider (AdMob and other networks behind it), which is not rebuilt
 * here. It shows no ad: it has no banner view, every banner load reports no fill, an
 * interstitial is never shown and a rewarded ad is never ready.
 */
public class AdProvider {
    private AdEventListener listener;

    public void configure() {
    }

    public void initBanner() {
    }

    public void load() {
    }

    public void setState(AdEventListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return null;
    }

    public void loadBanner() {
        if (listener != null) {
            listener.onAdFailed(AdEventListener.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isShown() {
        return false;
    }

    public void showInterstitial(InterstitialCallback callback) {
    }

    public void showRewarded(AdProviderListener listener) {
        if (listener != null) {
            listener.onError();
        }
    }
}
