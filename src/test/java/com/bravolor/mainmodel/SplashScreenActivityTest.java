package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.resources.IdRes;

/** The program's start: the launcher activity and the launch extras it handles. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The first activity the splash starts for a launch carrying these extras. */
    private static Intent startedFor(String type, String data) {
        Intent intent = launchIntent().putExtra("type", type);
        if (data != null)
            intent.putExtra("data", data);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherActivityShowsTheSplashWithItsProgress() {
        Intent launch = launchIntent();
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();

        assertNotNull(splash.findViewById(IdRes.splash_container));
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("Sd") instanceof SplashProgressFragment);
        assertNotNull(splash.findViewById(IdRes.progress_bar));
    }

    @Test
    public void typeOneOpensTheUrlInData() {
        Intent started = startedFor("1", "https://example.org/news");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/news"), started.getData());
    }

    @Test
    public void typeTwoOpensTheStorePage() {
        Intent started = startedFor("2", null);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString(), started.getDataString().endsWith("details?id=com.bravolor.mainmodel"));
    }

    @Test
    public void typeThreeHandsTheDataToTheNotificationHandler() {
        Intent started = startedFor("3", "https://example.org/offer");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/offer"), started.getData());
    }
}
