package ads;

/**
 * Stand-in for the ad SDK's interstitial callback (ads are not rebuilt here): onSuccess is
 * called once an interstitial has been shown, which the stand-in AdProvider never does.
 */
public interface InterstitialCallback {
    void onSuccess();
}
