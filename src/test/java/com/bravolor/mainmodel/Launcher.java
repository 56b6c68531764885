/*
 * Drives the app without a device and prints what each screen shows. main runs the nested Run
 * class through JUnit so that the Robolectric runner builds the Android environment before start()
 * runs. start() takes the launcher intent and walks at most five screens. For each one it builds
 * the activity, idles the main looper while also sleeping in real time, dumps the visible view
 * tree, then polls for the next intent the screen starts. The walk stops when no intent comes or
 * when the intent names no component.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


/**
 * Starts the program without a device: the LAUNCHER activity that the manifest declares, under
 * Robolectric, then each screen it opens in turn, printing what every screen shows.
 * Run with `mvn -q exec:exec` (see README).
 */
public class Launcher {

    /**
     * JUnitCore gathers the results. The stack trace of each failure is printed, and the process
     * exits with 0 only when every test passed, otherwise with 1.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws java.io.IOException {
            // the app type is the build's integer resource appType (APP_TYPE at build time, README)
            android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
            // Only the Single app type builds the catalogue server and gives the network an
            // internet capability. The other types start with the default network.
            if (com.bravolor.mainmodel.helper.AppUtils.getAppType(context) == com.bravolor.mainmodel.helper.AppUtils.AppType.Single) {
                // the catalogue's stand-in server, on this machine, where the app's resources point
                new com.bravolor.mainmodel.helper.dictionarymanager.CatalogueServer();
                com.bravolor.mainmodel.helper.dictionarymanager.CatalogueNetwork.connectNetwork(context);
            }
            // The intent's component is the LAUNCHER activity. If the package had no launcher
            // intent, this would be null, the loop would never run and nothing would be printed.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            for (int screen = 0; intent != null && screen < 5; screen++) {
                // Every intent that reaches this point has a component: the launch intent has one,
                // and implicit intents are cleared at the end of each round.
                Class<? extends Activity> type = activityClass(intent);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // what the screen loads in the background (the catalogue's list) arrives first
                for (int i = 0; i < 20; i++) {
                    // Each of the 20 rounds moves the looper's clock on by 50 ms and then sleeps
                    // 50 ms of real time. This adds up to one second of each.
                    ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                    sleep();
                }
                System.out.println("== " + type.getName());
                print(activity.getWindow().getDecorView(), "");
                // The intent is cleared so that the wait below runs. Without this, the intent of
                // the screen just built would be taken as the next one.
                intent = null;
                // background work (the database preparation) runs on real threads: wait for the
                // next screen for up to ten seconds
                for (int i = 0; i < 1200 && intent == null; i++) {
                    ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                    // The activity's own record of started intents is read first, then the
                    // application's, because a screen may start the next one through its
                    // application context.
                    intent = Shadows.shadowOf(activity).getNextStartedActivity();
                    if (intent == null)
                        intent = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
                    // The loop sleeps only while nothing has started, so once an intent is found
                    // the loop ends without a further pause.
                    if (intent == null)
                        sleep();
                }
                // An implicit intent, such as a browser view, names no activity class that could
                // be built here. It is printed after "-> " and the walk ends.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("-> " + intent);
                    intent = null;
                }
            }
        }

        private static void sleep() {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than dropped. The wait loops keep going
                // either way.
                Thread.currentThread().interrupt();
            }
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                // The cast is unchecked. A missing class fails the run as an IllegalStateException
                // that wraps the ClassNotFoundException.
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void print(View view, String indent) {
            // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE)
                return;
            String line = indent + view.getClass().getSimpleName();
            if (view.getId() != View.NO_ID) {
                try {
                    // An id that is not a resource entry, such as a generated id, throws. The line
                    // is then printed without a name.
                    line += " #" + view.getResources().getResourceEntryName(view.getId());
                } catch (RuntimeException ignored) {
                }
            }
            // Text is shown in quotes, and only when it is not empty.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                line += " \"" + ((TextView) view).getText() + "\"";
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are printed depth first, each level indented by two more spaces.
                for (int i = 0; i < group.getChildCount(); i++)
                    print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
