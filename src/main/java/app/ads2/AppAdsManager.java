/*
 * Keeps a locally cached catalogue of promoted apps in step with two remote endpoints and turns it
 * into a ranked list for display. refresh checks a three-hour window unless forced. checkVersion
 * then fetches a version number on a background thread, and its onPostExecute passes that number
 * to fetchAppList, which downloads the full list only when the number is above the stored one. All
 * lasting state (version, raw JSON, last update time, error count and limit counters) lives in one
 * private SharedPreferences file. Every outcome goes through notifyListener, and getAppList and
 * getCurrentApp read the cached JSON back with Gson.
 */
package app.ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AdObject;
import com.bravolor.mainmodel.helper.admanagment.AppCategoryItem;
import com.bravolor.mainmodel.helper.admanagment.AppData;
import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.remoteconfig.RemoteConfigManager;
import logging.Logger;

/**
 * The background tasks read the static URLs, so getInstance must run before refresh for them to be
 * set.
 */
public class AppAdsManager {

    /**
     * Used for every preferences read and write, the network check and the package-name lookup.
     */
    private Context context;
    /**
     * Optional; while it is null, results are computed and stored but reported to no one.
     */
    private Listener listener;
    /**
     * Set to true when a version check starts and back to false when a Result is delivered, so
     * callers can poll it.
     */
    public boolean loading;
    /**
     * Overwritten on every getInstance call.
     */
    private static AppAdsManager instance;
    /**
     * Static and shared by all instances; only getInstance assigns these, each with its own cache
     * query parameter.
     */
    private static String versionUrl;
    private static String listUrl;

    /**
     * Leaves the static URLs alone, so a manager built directly uses whatever the last getInstance
     * call set.
     */
    public AppAdsManager(Context context) {
        this.context = context;
        loading = false;
    }

    /**
     * Also clears the error count, so a saved list ends any failure streak.
     */
    private void saveVersion(int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("key_appadds_version_v2", version);
        editor.putInt("key_error_count_v2", 0);
        editor.apply();
    }

    /**
     * appVersion comes from checkVersion, where -1 means the check failed; zero or below ends with
     * ERROR without any network use. With a stored version of 4, a remote 5 starts a download,
     * while a remote 4 or 3 gives NO_NEW_APPS.
     */
    private void fetchAppList(final int appVersion, boolean forced){
        if (appVersion <= 0) {
            notifyListener(false, new Result(Status.ERROR, forced));
        }
        else if (appVersion > getSavedVersion()) {

            // The version copy lets the worker thread flag a failure (-1) to onPostExecute, while
            // appVersion keeps the number that is saved on success.
            new AsyncTask<String, String, String>() {

                int version = appVersion;

                @Override
                protected String doInBackground(String... f_url) {

                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                    // missing connection is reported as NO_INTERNET.
                    if (!Helper.isNetworkConnected(context)) {
                        this.cancel(true);
                        return null;
                    }

                    if (isCancelled())
                        return null;

                    String result = null;
                    InputStream is = null;
                    StringBuilder sb = new StringBuilder();

                    try {

                        URL url = new URL(getListUrl());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("User-Agent", "");
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        // Shorter timeouts than the version request (3 s connect, 5 s read); a
                        // timeout surfaces as an IOException and is treated as a failed download.
                        urlConnection.setConnectTimeout(3000);
                        urlConnection.setReadTimeout(5000);
                        urlConnection.connect();

                        is = urlConnection.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line = null;

                        // readLine drops line breaks, so the stored body is the response with all
                        // lines joined.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        // The parse only checks that the body is a JSON object; the raw text is
                        // what gets stored, and a malformed body counts toward the error streak
                        // and blocks saving.
                        try {
                            JSONObject jsonObject = new JSONObject(sb.toString());
                        }
                        catch (JSONException e){
                            incrementErrorCount();
                            version = -1;
                        }

                    }
                    catch (IOException e) {
                        // A network failure marks the download as failed but, unlike the parse
                        // failure, does not raise the error count.
                        version = -1;
                    }

                    // Whatever was read is returned even on failure; onPostExecute ignores it when
                    // version is -1.
                    result = sb.toString();

                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (version == -1) {
                        notifyListener(false, new Result(AppAdsManager.Status.ERROR, forced));
                    }
                    else {
                        // Stores the remote version, so later checks download again only once the
                        // server number rises past it.
                        saveResult(appVersion, result);
                        notifyListener(false, new Result(AppAdsManager.Status.SUCCESS, forced));
                    }
                }

                @Override
                protected void onCancelled(String result) {
                    super.onCancelled(result);
                    // Reached only through the cancel in the network check above.
                    notifyListener(false, new Result(AppAdsManager.Status.NO_INTERNET, forced));
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else {
            // The stored list is current, so the time is stamped as if updated, which keeps
            // refresh idle for the next three hours.
            resetErrorCount();
            saveLastUpdateTime(System.currentTimeMillis());
            notifyListener(false, new Result(Status.NO_NEW_APPS, forced));
        }
    }

    /**
     * Passing loading=true only raises the flag; the listener hears nothing until fetchAppList or
     * onCancelled reports.
     */
    private void checkVersion(boolean forced){
        notifyListener(true, new Result(Status.SUCCESS, forced));

        new AsyncTask<String, String, Integer>() {

            @Override
            protected Integer doInBackground(String... f_url) {

                // Same cancellation path as in fetchAppList: onCancelled reports NO_INTERNET and
                // the -1 below is never used.
                if (!Helper.isNetworkConnected(context)) {
                    this.cancel(true);
                    return -1;
                }

                if (isCancelled())
                    return -1;

                Integer result = -1;
                InputStream is = null;
                StringBuilder sb = new StringBuilder();

                try {

                    URL url = new URL(getVersionUrl());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", "");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    // Both timeouts are 30 s; exceeding either lands in the IOException handler.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.connect();

                    is = urlConnection.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    try {

                        Log.v("robin", "robin version1: " + sb.toString());
                        // Expects an object with an integer field named version, e.g.
                        // {"version":7} gives 7; a missing or non-numeric field throws
                        // JSONException and the result stays -1.
                        int v = new JSONObject(sb.toString()).getInt("version");
                        Log.v("robin", "robin version2: " +v);
                        result = v;
                    }
                    catch (JSONException e){
                        incrementErrorCount();
                    }

                } catch (IOException e) {
                    // An unreachable server or failed read counts toward the error streak and
                    // leaves the result at -1.
                    e.printStackTrace();
                    incrementErrorCount();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Runs on the main thread and chains into the list download; a -1 here makes
                // fetchAppList report ERROR.
                fetchAppList(result, forced);
            }

            @Override
            protected void onCancelled(Integer result) {
                super.onCancelled(result);
                notifyListener(false, new Result(AppAdsManager.Status.NO_INTERNET, forced));
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private String getSavedJson(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        return sharedPreferences.getString("key_app_date_v2", "");
    }

    /**
     * The default of 0 makes the first refresh after install always due.
     */
    private long getLastUpdateTime(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("key_last_update_date_v2", 0);
    }

    /**
     * The default of 0 means any remote version of 1 or more triggers the first download.
     */
    private int getSavedVersion(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("key_appadds_version_v2", 0);
    }

    /**
     * Builds a fresh manager on every call, so a listener set on an earlier instance is not
     * carried over; both URLs are rebuilt from remote config with the current time appended, e.g.
     * a config value followed by ?cache=1700000000000.
     */
    public static AppAdsManager getInstance(Context context){
        instance = new AppAdsManager(context);
        versionUrl = RemoteConfigManager.getRemoteConfig(context).getString("apps_list_version_url") + "?cache=" + System.currentTimeMillis();
        listUrl = RemoteConfigManager.getRemoteConfig(context).getString("apps_list_data_url") + "?cache=" + System.currentTimeMillis();
        Logger.log("robin: version url: "+versionUrl);
        Logger.log("robin: listUrl url: "+listUrl);
        return instance;
    }

    private void resetErrorCount(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("key_error_count_v2", 0);
        editor.apply();
    }

    private void saveJson(String json){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_app_date_v2", json);
        editor.apply();
    }

    private void saveResult(int version, String json){
        saveVersion(version);
        saveJson(json);
        saveLastUpdateTime(System.currentTimeMillis());
        resetLimits();
    }

    /**
     * Counts consecutive failures across sessions. Stored counts 1, 2 and 3 are kept; the fourth
     * failure makes 4 > 3, so the count goes back to 0 and the last update time is set five hours
     * back. That is past isUpdateDue's three-hour window, so the next unforced refresh goes ahead.
     */
    private void incrementErrorCount(){
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int errorCount;
        errorCount = sharedPreferences.getInt("key_error_count_v2", 0);
        errorCount++;
        if (errorCount > 3) {
            // too many errors: start over and move the last update back so a retry comes sooner
            editor.putInt("key_error_count_v2", 0);
            editor.putLong("key_last_update_date_v2", System.currentTimeMillis() - (1000*60*60*5));
        }
        else {
            editor.putInt("key_error_count_v2", errorCount);
        }
        editor.apply();
    }

    /**
     * Three hours is 10,800,000 ms and an update is due only when strictly more has passed: last
     * update 2 h ago gives false, 3 h 1 min ago gives true. If the clock has moved backward, the
     * difference is negative and no update is due.
     */
    private boolean isUpdateDue(boolean forced) {
        if (forced) {
            return true;
        }

        long now = System.currentTimeMillis();
        long lastUpdateTime = getLastUpdateTime();

        return (now - lastUpdateTime <= (1000*60*60)*3)? false: true;
    }

    private void saveLastUpdateTime(long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("key_last_update_date_v2", time);
        editor.apply();
    }

    /**
     * The flag is stored before the callback, so the listener already sees loading as false when
     * it runs.
     */
    private void notifyListener(boolean loading, Result result) {
        this.loading = loading;
        if ((listener != null) && !loading) {
            listener.onResult(result);
        }
    }

    /**
     * Only ExceptionInInitializerError is caught and sent to Crashlytics along with the cached
     * JSON; other exceptions from Gson reach the caller.
     */
    public AppData getAppData(){
        AppData appData = null;
        try {
            String json = getSavedJson();
            Gson gson = new Gson();
            appData = gson.fromJson(json, AppData.class);
        }
        catch (ExceptionInInitializerError e){
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log(getSavedJson());
            e.printStackTrace();
        }
        return appData;
    }

    /**
     * Assigns each app a rank where lower sorts first: base ranks from 100000, category ranks from
     * 10000 times (index+1), featured ranks from 1000. The running app and hidden apps are left
     * out, and missing data gives an empty list.
     */
    public List<AppObject> getAppList(){
        AppData appData = getAppData();
        List<AppObject> appObjects = new ArrayList<>();
        String currentAppPackageName = context.getPackageName().toLowerCase(Locale.ENGLISH);
        AppObject currentAppObject = null;

        if (appData != null) {
            if (appData.appObjects != null) {
                for (AppObject appObject : appData.appObjects) {
                    // The package match ignores case, and the running app is kept aside to supply
                    // the category and ad rules below instead of being listed.
                    if (appObject.packageId.toLowerCase(Locale.ENGLISH).equals(currentAppPackageName.toLowerCase(Locale.ENGLISH)))
                        currentAppObject = appObject;
                    else if (appObject.isHidden == null || !appObject.isHidden) {
                        appObjects.add(appObject);
                    }

                }
                //ordering apps
                int appOrderNumber = 100000;
                //base order
                for (AppObject appObject : appObjects) {
                    // Gives server order as the fallback, e.g. three apps get 100000, 100001 and
                    // 100002.
                    appObject.orderNumber = appOrderNumber;
                    appOrderNumber++;
                }

                //order by category list
                if (currentAppObject != null && currentAppObject.category != null && currentAppObject.category.list != null && currentAppObject.category.list.size() > 0) {
                    for (AppCategoryItem appCategoryItem : currentAppObject.category.list) {
                        // Index 0 starts at 10000 and index 1 at 20000, with each matching app
                        // taking the next number. An app matching several category items keeps the
                        // number from the last item processed.
                        int appCategoryOrderNumber = (appCategoryItem.index + 1) * 10000;
                        for (AppObject appObject : appObjects)
                            if (appObject.category != null)
                                if (appObject.category.contains(appCategoryItem.category)) {
                                    appObject.orderNumber = appCategoryOrderNumber;
                                    appCategoryOrderNumber++;
                                }
                    }
                }
                ///max order
                if (appData.adObjects != null && appData.adObjects.size() > 0) {
                    List<AdObject> adObjects = appData.adObjects;
                    // Puts High-priority ads first and Low last; Collections.sort is stable, so
                    // ads of equal priority keep server order. The sort reorders the list inside
                    // this freshly parsed AppData.
                    Collections.sort(adObjects, new Comparator<AdObject>() {
                        @Override
                        public int compare(AdObject o1, AdObject o2) {
                            if (o1.priority == o2.priority)
                                return 0;
                            else if (o1.priority == AdObject.Priority.High || o2.priority == AdObject.Priority.Low)
                                return -1;
                            else if (o1.priority == AdObject.Priority.Low || o2.priority == AdObject.Priority.High)
                                return 1;
                            return 0;
                        }
                    });
                    // Without the running app's entry and its category, no app gets featured at
                    // all.
                    if (currentAppObject != null && currentAppObject.category != null) {
                        // 1000 is below every category and base rank, so featured apps sort ahead
                        // of all others in ad priority order.
                        int appMaxOrderNumber = 1000;
                        for (AdObject adObject : adObjects) {
                            AppObject featuredAppObject = null;
                            boolean featured = false;
                            // Finds the app by building an AppObject from the ad's package id, so
                            // the match depends on AppObject's equality. Ads for the running app,
                            // hidden apps or unknown packages are skipped.
                            if (appObjects.contains(new AppObject(adObject.packageId))) {
                                featuredAppObject = appObjects.get(appObjects.indexOf(new AppObject(adObject.packageId)));
                            }
                            if (featuredAppObject == null)
                                continue;
                            long currentTime = System.currentTimeMillis();
                            // Null dates mean no bound on that side; an ad whose start is still in
                            // the future or whose end has passed features nothing in any rule
                            // below.
                            boolean isOutOfDate =  ((adObject.endData != null && adObject.endData < currentTime) ||(adObject.startDate != null && adObject.startDate > currentTime));

                            //ترجیح بر اساس کتگوری
                            if(!isOutOfDate && adObject.includeCategories != null) {
                                // The first shared category features the app once, and the break
                                // stops further categories from using up more ranks.
                                for (String catId : adObject.includeCategories) {
                                    if (currentAppObject.category.contains(catId)) {
                                        if (appObjects.contains(new AppObject(adObject.packageId))) {
                                            featuredAppObject.orderNumber = appMaxOrderNumber;
                                            featuredAppObject.isFeatured = true;
                                            appMaxOrderNumber++;
                                            featured = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            //ترجیح بر اساس نصب
                            if(!isOutOfDate && !featured && adObject.includePackageIds != null && adObject.includePackageIds.contains(currentAppObject.packageId)) {
                                // Checked only when the category rule did not feature the app, and
                                // matches when the running app's package id is in the ad's list.
                                if (appObjects.contains(new AppObject(adObject.packageId))) {
                                    featuredAppObject.orderNumber = appMaxOrderNumber;
                                    featuredAppObject.isFeatured = true;
                                    appMaxOrderNumber++;
                                    featured = true;
                                }
                            }

                            //ترجیح اصلی
                            if (adObject.includeCategories == null && adObject.includePackageIds == null && !isOutOfDate) {
                                // An in-date ad with neither list always features its app, while
                                // an ad that has lists but matched neither rule leaves its app
                                // unfeatured.
                                featuredAppObject.orderNumber = appMaxOrderNumber;
                                featuredAppObject.isFeatured = true;
                                appMaxOrderNumber++;
                            }
                        }
                    }
                }

                // Ascending by rank; the stable sort keeps equal ranks in their current order.
                Collections.sort(appObjects, new Comparator<AppObject>() {
                    @Override
                    public int compare(AppObject o1, AppObject o2) {
                        return o1.orderNumber - o2.orderNumber;
                    }
                });
            }
        }
        return appObjects;
    }

    /**
     * Unlike getAppList, this matches the package name exactly, including case; it returns null
     * when nothing is cached or the app is not listed.
     */
    public AppObject getCurrentApp(){
        AppData appData = getAppData();
        String currentAppPackageName = context.getPackageName();
        if (appData != null) {
            if (appData.appObjects != null && appData.appObjects.contains(new AppObject(currentAppPackageName))) {
                return appData.appObjects.get(appData.appObjects.indexOf(new AppObject(currentAppPackageName)));
            }
        }
        return null;
    }

    /**
     * Called from onPostExecute and onCancelled, and so on the main thread.
     */
    public interface Listener{
        void onResult(Result result);
    }

    /**
     * An inner class, so each Result is tied to an AppAdsManager instance; forced echoes the
     * refresh argument.
     */
    public class Result {
        public Status status;
        public boolean forced;
        public Result(Status status, boolean forced) {
            this.status = status;
            this.forced = forced;
        }
    }

    /**
     * SUCCESS means a new list was saved, NO_NEW_APPS that the stored version is current,
     * NO_INTERNET that the network check failed, and ERROR any other failure.
     */
    public enum Status {
        ERROR, SUCCESS, NO_INTERNET, NO_NEW_APPS
    }

    /**
     * When no update is due, this returns without calling the listener and without touching the
     * loading flag.
     */
    public void refresh(boolean forced) {
        if (!isUpdateDue(forced)) {
            return;
        }
        checkVersion(forced);
    }

    /**
     * Zeroes both counters and stamps the current time; it runs after every saved list and can
     * also be called directly.
     */
    public void resetLimits() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("key_limit_count_v2", 0);
        editor.putInt("key_request_count_v2", 0);
        editor.putLong("key_limit_time_v2", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Replaces any earlier listener; passing null stops delivery.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Returns whatever the last getInstance call stored, or null if it never ran.
     */
    private static String getListUrl() {
        return listUrl;
    }

    private static String getVersionUrl() {
        return versionUrl;
    }
}
