/*
 * Holds one shared Firebase Remote Config instance and fills its in-app defaults from string
 * resources and AppUtils lookups. initRemoteConfig must run first, directly or through
 * getRemoteConfig, because fetchRemoteConfig does nothing while the instance is null. A fetch
 * activates new values and reports success to an optional callback.
 */
package app.remoteconfig;

import android.app.Activity;
import android.content.Context;

import com.bravolor.mainmodel.helper.AppUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import app.resources.StringIds;

public abstract class RemoteConfigManager {
    private static FirebaseRemoteConfig remoteConfig;

    public interface FetchCallback {
        void onFetched(boolean success);
    }

    public static void fetchRemoteConfig(Activity activity, final FetchCallback callback) {
        // When not yet initialized, the callback is never called; the activity argument is not
        // used.
        if (remoteConfig == null) return;

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task ->
                        notifyFetchResult(callback, task));
    }

    private static void notifyFetchResult(FetchCallback callback, Task<Boolean> task) {
        if (callback != null) {
            callback.onFetched(task.isSuccessful());
        }
    }

    public static FirebaseRemoteConfig getRemoteConfig(Context context) {
        // Lazily creates the instance on first access, so callers get a configured object if setup
        // succeeds.
        if (remoteConfig == null) initRemoteConfig(context);

        return remoteConfig;
    }

    public static void initRemoteConfig(Context context) {
        // Repeat calls return at once, keeping one instance and one set of defaults.
        if (remoteConfig != null) return;
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();

            // set minimum fetch interval to 0 seconds
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(0)
                    .build();

            // Applied asynchronously and not awaited, so a fetch started right after init may run
            // before the zero interval takes effect.
            remoteConfig.setConfigSettingsAsync(configSettings);

            Map<String, Object> defaults = new HashMap<>();
            defaults.put("app_id", context.getString(StringIds.app_id));

            defaults.put("app_ad_provider", AppUtils.getAdProvider(context));
            defaults.put("app_open_ad_status", AppUtils.isAppOpenAdSupported(context));
            defaults.put("app_open_ad_show_interval", AppUtils.getAppOpenAdShowInterval(context));

            defaults.put("banner_ad_unit", AppUtils.getAdUnitId(context));

            defaults.put("interstitial_ad_unit", AppUtils.getInterstitialAdUnitId(context));
            defaults.put("interstitial_ad_show_on_description_close", AppUtils.shouldShowInterstitialOnDescriptionClose(context));
            defaults.put("interstitial_count_interval", AppUtils.getDefaultPageLimit(context));
            defaults.put("interstitial_time_interval", AppUtils.getDefaultIntervalMillis(context));
            // Derived from the display thresholds: a page limit of 5 gives a load count of 3, and
            // an interval of 60,000 ms gives a load interval of 50,000 ms.
            defaults.put("interstitial_load_count_interval", AppUtils.getDefaultPageLimit(context) - 2);
            defaults.put("interstitial_load_time_interval", AppUtils.getDefaultIntervalMillis(context) - 10_000L);
            defaults.put("ad_sound_mute", true);

            defaults.put("rewarded_ad_unit", AppUtils.getRewardedAdUnitId(context));

            defaults.put("app_store_app_url", AppUtils.getAppStoreUrl(context));

            // for apps list data
            defaults.put("apps_list_version_url", AppUtils.getAppsListVersionUrl(context));
            defaults.put("apps_list_data_url", AppUtils.getAppsListDataUrl(context));
            defaults.put("app_units_list_version_url", AppUtils.getAppUnitsListVersionUrl(context));
            defaults.put("app_units_list_data_url", AppUtils.getAppUnitsListDataUrl(context));

            defaults.put("app_units_file_url", AppUtils.getAppUnitsFileUrl(context));

            defaults.put("appodeal_api_key", AppUtils.getAppodealApiKey(context));

            // need add these default parameter for remote config
            defaults.put("interstitial_count_interval_apply_all", false);
            defaults.put("country_code", "");
            defaults.put("language_code", "");
            defaults.put("app_promote", "");

            // Defaults cover any key the backend omits and are readable before the first
            // successful fetch.
            remoteConfig.setDefaultsAsync(defaults);
        } catch (Exception e) {
            // The instance is assigned before the defaults are built, so a failure here leaves it
            // non-null and later init calls return early.
            e.printStackTrace();
        }
    }
}
