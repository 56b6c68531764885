package ads;

/**
 * Stand-in for the ad SDK's banner event listener (ads are not rebuilt here). The stand-in
 * AdProvider only ever reports onAdFailed with no fill.
 */
public abstract class AdEventListener {
    public static final int ERROR_CODE_NO_FILL = 3;

    public void onAdClicked() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdShown() {
    }

    public void onAdHidden() {
    }
}
