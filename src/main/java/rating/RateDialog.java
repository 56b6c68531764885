/*
 * Keeps its counters in a private preferences file and its Config and Callback in static fields,
 * so init and setCallback should run before showIfNeeded. registerLaunch feeds the counters,
 * shouldShow reads them, and the button handlers write the outcome back: Yes and No set a
 * permanent opt-out, while Later resets the count and restarts the day wait.
 */
package rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;

/**
 * A small rate-this-app dialog. registerLaunch counts launches (and stamps the install date on the
 * first one); showIfNeeded shows the dialog once the launch count reaches the Config's launch
 * criterion or the install (or the last "later") is at least the Config's number of days old,
 * unless the user already answered Yes or No. Yes opens the store page; Later (cancel) starts the
 * count again.
 */
public class RateDialog {

    private static final String PREFS = "rate_dialog_preferences";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";
    private static final String KEY_ASK_LATER_DATE = "ask_later_date";

    /**
     * Default of 7 days or 10 launches, until init replaces it.
     */
    private static Config config = new Config(7, 10);
    private static Callback callback;

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }

    public static class Config {
        final int installDays;
        final int launchTimes;
        /**
         * When false, back presses and outside touches cannot dismiss the dialog, so the cancel
         * listener then never runs.
         */
        boolean cancelable = true;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }
    }

    public static void init(Config config) {
        RateDialog.config = config;
    }

    public static void setCallback(Callback callback) {
        RateDialog.callback = callback;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void registerLaunch(Context context) {
        SharedPreferences preferences = prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The install date is written only when absent (0), so later launches never move it.
        if (preferences.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static boolean shouldShow(Context context) {
        SharedPreferences preferences = prefs(context);
        if (preferences.getBoolean(KEY_OPT_OUT, false)) return false;
        // The launch count alone is enough: with the default config the 10th registered launch
        // shows the dialog, whatever the dates.
        if (preferences.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes) return true;
        // 24L keeps the product in long arithmetic; with ints, 25 days (2,160,000,000 ms) would
        // already overflow.
        long threshold = config.installDays * 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // A missing install date defaults to now, giving an age of zero so the day rule cannot
        // pass. A missing ask-later date defaults to the install date, so before any Later only
        // the install age counts. Example with 7 days: installed 8 days ago and Later 3 days ago
        // gives false.
        long installDate = preferences.getLong(KEY_INSTALL_DATE, now);
        long askLaterDate = preferences.getLong(KEY_ASK_LATER_DATE, installDate);
        return now - installDate >= threshold && now - askLaterDate >= threshold;
    }

    public static void showIfNeeded(Activity activity) {
        if (shouldShow(activity)) {
            show(activity);
        }
    }

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.rate_dialog_title)
                .setMessage(StringIds.rate_dialog_message)
                .setCancelable(config.cancelable)
                .setPositiveButton(StringIds.rate_dialog_ok, (dialog, which) -> {
                    if (callback != null) callback.onYesClicked();
                    // The opt-out is saved before the store is opened, so it holds even if
                    // starting the store activity fails.
                    optOut(activity);
                    openStore(activity);
                })
                .setNeutralButton(StringIds.rate_dialog_cancel, (dialog, which) -> {
                    if (callback != null) callback.onCancelClicked();
                    askLater(activity);
                })
                .setNegativeButton(StringIds.rate_dialog_no, (dialog, which) -> {
                    if (callback != null) callback.onNoClicked();
                    optOut(activity);
                })
                .setOnCancelListener(dialog -> {
                    if (callback != null) callback.onCancelClicked();
                    askLater(activity);
                })
                .show();
    }

    private static void optOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static void askLater(Context context) {
        // Resetting launch_times as well means neither rule passes at once: the user needs a full
        // new launch count or a full new day period from this moment.
        prefs(context).edit()
                .putLong(KEY_ASK_LATER_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // Tries the store app's market scheme first and falls back to the web page when no
            // activity handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
