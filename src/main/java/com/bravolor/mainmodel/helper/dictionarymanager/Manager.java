/*
 * Keeps a cached app list in private shared preferences and refreshes it from two remote-config
 * URLs. initializeAndUpdate skips the refresh unless it is forced or three hours have passed,
 * reports the start to the registered listener, then runs fetchVersion on a background executor.
 * Only a positive version leads to saving that version and running fetchData, whose response is
 * stored with a timestamp. Each outcome reaches the listener as a ProcessResult through
 * setProcessResult, and getAppData and getAppUnitObjects parse the stored text with Gson. Parse
 * and network failures feed an error counter that can backdate the last update time.
 */
package com.bravolor.mainmodel.helper.dictionarymanager;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppDataHolder;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.remoteconfig.RemoteConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Manager {

    /**
     * Context used for every preferences read and write and for the network check; the shared
     * instance keeps whichever one was passed first.
     */
    Context context;
    private static Manager instance;

    /**
     * Three hours, 10,800,000 ms: the minimum age of the last successful update before an unforced
     * refresh may start.
     */
    private static final long checkTimeInterval = 1000 * 60 * 60 * 3;
    /**
     * Five hours, 18,000,000 ms: how far saveErrorEvent backdates the last update time once errors
     * pass the limit.
     */
    private static final long errorTimeInterval = 1000 * 60 * 60 * 5;

    /**
     * saveErrorEvent stores counts 1 to 3; the fourth consecutive error resets the count and
     * backdates instead.
     */
    private static final int LIMIT_ERROR_COUNT  = 3;

    private static final String KEY_VERSION         = "key_appadds_version_v3";
    private static final String KEY_DATA            = "key_app_date_v3";
    private static final String KEY_LAST_UPDATE_DATE= "key_last_update_date_v3";
    private static final String KEY_ERROR_COUNT     = "key_error_count_v3";
    private static final String KEY_REQUEST_COUNT   = "key_request_count_v3";
    private static final String KEY_LIMIT_COUNT     = "key_limit_count_v3";
    private static final String KEY_LIMIT_TIME      = "key_limit_time_v3";

    /**
     * All of the keys above live in this one private preferences file.
     */
    private static final String SHARED_PREFERENCES   = "dictionary_manager_preferences_v3";

    /**
     * Both URLs are rebuilt on each initializeAndUpdate call and read later by the background
     * tasks.
     */
    private String listUrl;
    private String versionUrl;

    DictionaryManagerListener listener;
    /**
     * Read by fetchVersion to skip starting a fetch, and set false when a fetch ends in
     * onPostExecute.
     */
    boolean isRunning;
    /**
     * Copied into every ProcessResult as showToast, and lets checkDate skip the interval check.
     */
    boolean forceUpdate;

    public Manager(Context context) {
        this.context = context;
    }

    /**
     * Parses the stored list text into an AppDataHolder. Only ExceptionInInitializerError is
     * caught; in that case the error and the raw stored text are sent to Crashlytics and null is
     * returned.
     */
    public AppDataHolder getAppData() {
        AppDataHolder appDataHolder = null;
        try {
            appDataHolder = new Gson().fromJson(getData(), AppDataHolder.class);
        } catch (ExceptionInInitializerError e) {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.recordException(e);
            firebaseCrashlytics.log(getData());
            e.printStackTrace();
        }
        return appDataHolder;
    }

    /**
     * Returns a new list that is never null: it is empty when nothing parses or the holder has no
     * appObjects, so callers can iterate without checks.
     */
    public List<AppUnit> getAppUnitObjects() {
        AppDataHolder appDataHolder = getAppData();
        List<AppUnit> list = new ArrayList<>();
        if (appDataHolder != null && appDataHolder.appObjects != null)
            list.addAll(appDataHolder.appObjects);
        return list;
    }

    /**
     * Callback from both fetch tasks; the version argument carries a value only on a successful
     * version fetch.
     */
    interface OnFetchListener {
        void onFinished(boolean result, int version, ProcessResult processResult);
    }

    /**
     * Lazily creates one shared instance from the first context passed; contexts passed on later
     * calls are ignored.
     */
    public static Manager getInstance(Context context) {
        if (instance == null)
            instance = new Manager(context);
        return instance;
    }

    public void initializeAndUpdate(boolean forceUpdate) {

        // Appending the current millisecond clock value as a cache query gives each call a
        // distinct URL.
        versionUrl = RemoteConfigManager.getRemoteConfig(context).getString("app_units_list_version_url") + "?cache=" + System.currentTimeMillis();
        listUrl = RemoteConfigManager.getRemoteConfig(context).getString("app_units_list_data_url") + "?cache=" + System.currentTimeMillis();

        this.forceUpdate = forceUpdate;

        // Returns before any listener call, so a skipped refresh reports neither a start nor a
        // finish.
        if (!checkDate()) return;

        // Only the started callback fires here; the SUCCESS value in this result is logged but is
        // not passed to the listener.
        setProcessResult(false, new ProcessResult(ProcessResultEnum.SUCCESS, forceUpdate));

        fetchVersion(new OnFetchListener() {
            @Override
            public void onFinished(boolean result, int version, ProcessResult processResult) {

                // Any other result, such as ERROR, NO_INTERNET or CANCELLED, goes straight to the
                // finished callback without touching the stored data.
                if (processResult.result == ProcessResultEnum.VERSION_FETCHED) {
                    // The version and a zeroed error count are stored before the list request, so
                    // a failed list fetch still leaves the new version saved.
                    Manager.this.saveVersion(version);
                    Manager.this.fetchData(new OnFetchListener() {
                        @Override
                        public void onFinished(boolean result, int version, ProcessResult processResult) {
                            Log.v("dmlog", "dmlog: fetch data: 1: " + result);
                            Manager.this.setProcessResult(true, processResult);
                        }
                    });
                }
                else
                    Manager.this.setProcessResult(true, processResult);
            }
        });
    }

    /**
     * True when forced or when more than three hours have passed. With no stored date the default
     * of 0 makes the difference huge, so a first run passes.
     */
    private boolean checkDate() {
        return forceUpdate || System.currentTimeMillis() - getLastUpdateDate() > checkTimeInterval;
    }

    /**
     * Routes false to the started callback and true to the finished callback with the result; with
     * no listener set it only logs.
     */
    private void setProcessResult(boolean processFinished, ProcessResult processResult) {

        Log.v("dmlog", "dmlog: setProcessResult 1: " + processFinished + " : " + processResult.result);

        if (listener != null) {
            if (!processFinished) {
                Log.v("dmlog", "dmlog: setProcessResult 2: " + processFinished + " : " + processResult.result);
                listener.onDictionaryManagerProcessStarted();
            }
            else {
                Log.v("dmlog", "dmlog: setProcessResult 3: " + processFinished + " : " + processResult.result);
                listener.onDictionaryManagerProcessFinished(processResult);
            }
        }
    }

    /// requests the current version of the app list
    private void fetchVersion(OnFetchListener onFetchListener) {
        // Returns without any callback, so the started notification already sent gets no matching
        // finish.
        if (isRunning)
            return;

        new AsyncTask<String, String, Integer>() {

            // Set in the background step and read in onPostExecute to choose NO_INTERNET over
            // ERROR.
            boolean noInternet;

            @Override
            protected Integer doInBackground(String... strings) {

                StringBuilder result = new StringBuilder();

                if (! Helper.isNetworkConnected(context)) {
                    noInternet = true;
                    // Returning -1 still runs onPostExecute, which reports NO_INTERNET to the
                    // listener.
                    return -1;
                }
                // This branch calls the listener from the background thread, while the other
                // outcomes reach it through onPostExecute.
                if (isCancelled()) {
                    if (onFetchListener != null)
                        onFetchListener.onFinished(false, 0, new ProcessResult(ProcessResultEnum.CANCELLED, forceUpdate));
                    return -1;
                }

                // Stays -1 on any IO or JSON failure, which onPostExecute treats as an error.
                int version = -1;

                try {
                    URL url = new URL(Manager.this.versionUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Sends an empty User-Agent; the POST carries no body because output is never
                    // enabled.
                    conn.setRequestProperty("User-Agent", "");
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    // Allows up to 30 seconds each to connect and to read, much longer than the
                    // list request allows.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    InputStream inputStream = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String line;

                    while ((line = br.readLine()) != null) result.append(line);

                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // Expects a top-level object with an integer version field; a missing or
                        // non-integer field throws JSONException and counts as an error event.
                        version = jsonObject.getInt("version");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        saveErrorEvent();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures here also count toward the error limit.
                    saveErrorEvent();
                }

                return version;
            }

            @Override
            protected void onPostExecute(Integer version) {
                super.onPostExecute(version);

                // Zero or a negative value counts as failure, so a server version of 0 is handled
                // the same way as an error.
                if (version <= 0) {
                    if (onFetchListener != null) onFetchListener.onFinished(false, 0, new ProcessResult(noInternet ? ProcessResultEnum.NO_INTERNET : ProcessResultEnum.ERROR, forceUpdate));
                    // Cleared here on failure; on success it is left for fetchData to clear.
                    isRunning = false;
                    return;
                }

                if (onFetchListener != null)
                    onFetchListener.onFinished(true, version, new ProcessResult(ProcessResultEnum.VERSION_FETCHED, forceUpdate));
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /// requests the app list data
    private void fetchData(OnFetchListener onFetchListener) {

        new AsyncTask<String, String, String>() {

            // 1 means success; it is set to -1 on an IO or JSON failure and checked in
            // onPostExecute.
            int result = 1;

            @Override
            protected String doInBackground(String... strings) {

                Log.v("dmlog", "dmlog: fetch data: 2");

                StringBuilder response = new StringBuilder();

                if (! Helper.isNetworkConnected(context)) {
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute.
                    // onCancelled reports NO_INTERNET to the listener, and isRunning is not
                    // cleared by this task.
                    cancel(true);
                    return null;
                }
                if (isCancelled()) {
                    if (onFetchListener != null)
                        onFetchListener.onFinished(false, 0, new ProcessResult(ProcessResultEnum.CANCELLED, forceUpdate));
                    return null;
                }

                try {
                    Log.v("dmlog", "dmlog: list url: " + Manager.this.listUrl);

                    URL url = new URL(Manager.this.listUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "");
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    // Shorter limits than the version request: 3 seconds to connect and 5 to read.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(5000);
                    conn.connect();

                    InputStream inputStream = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String line;

                    while ((line = br.readLine()) != null) response.append(line);

                    // only checks that the response is valid JSON
                    try {
                        // The parsed object is discarded; the raw text is what gets saved.
                        JSONObject jsonObject = new JSONObject(response.toString());
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        saveErrorEvent();
                        result = -1;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Unlike the JSON branch, an IO failure here does not count toward the error
                    // limit.
                    result = -1;
                }

                // Partial or empty text is still returned on failure, but onPostExecute ignores it
                // when result is -1.
                return response.toString();
            }

            @Override
            protected void onPostExecute(String appList) {
                super.onPostExecute(appList);

                if (result == -1) {
                    if (onFetchListener != null)
                        onFetchListener.onFinished(false, 0, new ProcessResult(ProcessResultEnum.ERROR, forceUpdate));
                }
                else {
                    // The stored text replaces the old list only on success, and the new timestamp
                    // restarts the three-hour interval.
                    Manager.this.saveData(appList);
                    Manager.this.saveLastUpdateDate(System.currentTimeMillis());
                    if (onFetchListener != null)
                        onFetchListener.onFinished(true, 0, new ProcessResult(ProcessResultEnum.SUCCESS, forceUpdate));
                }

                isRunning = false;
            }

            @Override
            protected void onCancelled(String appList) {
                super.onCancelled(appList);
                if (onFetchListener != null)
                    onFetchListener.onFinished(false, 0, new ProcessResult(ProcessResultEnum.NO_INTERNET, forceUpdate));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    public boolean isRunning() { return isRunning; }

    /**
     * Returns the stored list text, or an empty string when nothing has been saved yet.
     */
    private String getData() {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        return preferences.getString(KEY_DATA, "");
    }

    /**
     * Returns 0 when no version has been stored.
     */
    private int getVersion() {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        return preferences.getInt(KEY_VERSION, 0);
    }

    private long getLastUpdateDate() {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        return preferences.getLong(KEY_LAST_UPDATE_DATE, 0L);
    }

    private void saveData(String appData) {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DATA, appData);
        editor.apply();
    }

    /**
     * Writes the version, the data and a fresh timestamp, then resets the limit counters; each
     * helper applies its own edit.
     */
    private void saveData(int version, String appData) {
        saveVersion(version);
        saveData(appData);
        saveLastUpdateDate(System.currentTimeMillis());
        resetLimitParams();
    }

    private void saveVersion(int version) {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_VERSION, version);
        // A successful version fetch also clears the error counter.
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.apply();
    }

    private void saveLastUpdateDate(long updateDate) {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_LAST_UPDATE_DATE, updateDate);
        editor.apply();
    }

    private void resetErrorEvent() {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.apply();
    }

    /**
     * Reads and writes through one editor, so the increment and any backdating are applied
     * together. Example: a stored count of 3 becomes 4, which exceeds 3, so the count returns to 0
     * and the last update becomes now minus five hours. Because five hours exceed the three-hour
     * interval, the next checkDate passes at once.
     */
    private void saveErrorEvent() {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int count = preferences.getInt(KEY_ERROR_COUNT,0) + 1;
        if (count > LIMIT_ERROR_COUNT) {
            editor.putInt(KEY_ERROR_COUNT, 0);
            editor.putLong(KEY_LAST_UPDATE_DATE, System.currentTimeMillis() - errorTimeInterval);
        }
        else
            editor.putInt(KEY_ERROR_COUNT, count);
        editor.apply();
    }

    /**
     * Zeroes both counters and stamps the limit time with the current time.
     */
    public void resetLimitParams() {
        SharedPreferences preferences  = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_LIMIT_COUNT, 0);
        editor.putInt(KEY_REQUEST_COUNT, 0);
        editor.putLong(KEY_LIMIT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Outcome handed to the listener; showToast carries the forceUpdate flag of the run that
     * produced it.
     */
    public static class ProcessResult {
        public ProcessResultEnum result;
        public boolean showToast;
        public ProcessResult(ProcessResultEnum result, boolean showToast) { this.result = result; this.showToast = showToast; }
    }

    public enum ProcessResultEnum {
        ERROR, SUCCESS, NO_INTERNET, NO_NEW_APPS, CANCELLED, VERSION_FETCHED, FINISHED
    }

    /**
     * Only one listener is held: setting another replaces it, and passing null stops the
     * callbacks.
     */
    public void setListener(DictionaryManagerListener listener) {
        this.listener = listener;
    }

    /**
     * The started callback fires for each refresh that passes checkDate; the finished callback
     * fires when the fetch chain ends with a result.
     */
    public interface DictionaryManagerListener {
        void onDictionaryManagerProcessStarted();
        void onDictionaryManagerProcessFinished(ProcessResult result);
    }
}
