package ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the app's ad-consent flow (Google's User Messaging Platform behind it), which is
 * not served here. No consent form is shown: gatherConsent answers at once that ads were not
 * accepted.
 */
public class AdConsent {

    public interface ConsentCallback {
        void onConsentGathered(boolean didAcceptAds);
    }

    public static void prepare(Context context) {
    }

    public static void gatherConsent(Activity activity, ConsentCallback callback) {
        if (callback != null) {
            callback.onConsentGathered(false);
        }
    }
}
