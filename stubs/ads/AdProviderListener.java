package ads;

/**
 * Stand-in for the ad SDK's rewarded-ad listener (ads are not rebuilt here). The stand-in
 * AdProvider has no rewarded ad, so it always calls onError.
 */
public interface AdProviderListener {
    void onRewarded();

    void onError();
}
