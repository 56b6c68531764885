/*
 * First screen of the app: it applies the theme and locale, picks the next activity from
 * AppUtils.getAppType, and forwards its intent extras to that activity. For the Separated and
 * Compact types it hosts a retained SplashProgressFragment and moves on when that fragment calls
 * onLoadingComplete. For the Single type it opens DictionaryListActivity or MainActivity at once,
 * without waiting. If completion arrives while the activity is paused, onResume picks it up
 * through SplashProgressFragment.finished.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.AppUtils.AppType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.dictionary.LocaleHelper;
import app.dictionary.LocaleUtils;
import db.seed.IdlingResourceHolder;
import logging.Logger;

public class SplashScreenActivity extends AppCompatActivity implements SplashProgressFragment.LoadingListener {

    static String TAG = "morgan";
    /**
     * Set in onPause and cleared in onResume; onLoadingComplete does nothing while it is true.
     */
    static boolean isPaused = false;
    /**
     * The current instance, set in onCreate; it is the one finished each time the activity moves
     * on.
     */
    static Activity activity;
    FirebaseCrashlytics crashlytics;
    public Class targetActivity = MainActivity.class;


    private void initViews() {
    }

    private void handleStartIntent()
    {
        // The token request only logs success or failure; the token value is not used here.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // the token itself is not written to the log
                        Log.w(TAG, "firebase token received");
                    }
                });
        // The "type" extra selects the action. "0" does nothing, "1" opens the "data" extra as a
        // URI, "2" opens this app's store page, and "3" passes "data" to
        // Helper.handleNotificationData. A missing bundle, a missing key, a null type or an
        // unknown value does nothing.
        if(getIntent().getExtras()==null)
            return;
        Bundle bundle = getIntent().getExtras();

        if(!bundle.containsKey("type"))
            return;
        String type = bundle.getString("type");
        if(type==null)
            return;
        if(type.equals("0"))
        {
            // nothing
        }
        else if(type.equals("1"))
        {
            if(bundle.containsKey("data"))
            {
                // If no app can open the URI, ActivityNotFoundException is caught and the user
                // sees a toast instead of a crash.
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("data")));
                    startActivity(intent);
                }catch (android.content.ActivityNotFoundException e){
                    Toast.makeText(this, "No application can handle this request.",  Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
        else if(type.equals("3"))
        {
            if(bundle.containsKey("data"))
            {
                Helper.handleNotificationData(bundle.getString("data"),this);
            }
        }
        else if(type.equals("2"))
        {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
                startActivity(intent);
            }catch (android.content.ActivityNotFoundException e){
                Toast.makeText(this, "No application can handle this request.",  Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleUtils is initialised with the new base before the language is read from it. The
        // wrapped context goes to super, so this activity's resources resolve in the app language.
        LocaleUtils.init(newBase);
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleUtils.getAppLanguage(newBase)));
    }

    @Override
    public void onLoadingComplete() {
        // When paused, nothing starts here. finished is still set by the fragment, so onResume
        // starts the target later: complete during a pause, then finished is true, then onResume
        // launches the target.
        if(!isPaused)
        {
            Intent intent = new Intent(SplashScreenActivity.this, targetActivity);
            // Extras are forwarded so the next activity receives the same notification data.
            if(getIntent().getExtras()!=null)intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IdlingResourceHolder.setBusy(false);
        crashlytics = FirebaseCrashlytics.getInstance();
        boolean splashTransparency = AppUtils.isResourceFlagSet(getApplicationContext());
        // The theme is applied before setContentView, because views inflate with the theme that is
        // active at that point.
        AppUtils.applyTheme(splashTransparency, this);
        setContentView(LayoutRes.activity_splash_screen);
        activity=SplashScreenActivity.this;
        Logger.info("app type: "+AppUtils.getAppType(this));

        if(AppUtils.getAppType(this) == AppType.Compact)
        {
            Logger.info("app type: compact:");
            targetActivity=SinglePageActivity.class;
        }

        if(AppUtils.getAppType(this) ==AppType.Separated || AppUtils.getAppType(this) == AppType.Compact)
        {
            // For both types that use the progress fragment, the target is set again here:
            // MainActivity for Separated and SinglePageActivity for Compact.
            targetActivity=AppUtils.getAppType(this) ==AppType.Separated?MainActivity.class:SinglePageActivity.class;
            FrameLayout containerLayout = findViewById(IdRes.splash_container);
            String SPLASH_CONTAINER="Sd";
            // A fragment retained under tag "Sd" from an earlier instance is reused, which keeps
            // its running update; only its listener is pointed at this activity.
            SplashProgressFragment retainedFragment = (SplashProgressFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_CONTAINER);
            if (retainedFragment == null)
            {
                SplashProgressFragment splashProgressFragment = SplashProgressFragment.newInstance();
                splashProgressFragment.listener = SplashScreenActivity.this;
                getSupportFragmentManager().beginTransaction().add(containerLayout.getId(), splashProgressFragment, SPLASH_CONTAINER).commit();
            }
            else
            {
                retainedFragment.listener = SplashScreenActivity.this;
            }
        }


        handleStartIntent();

        initViews();
        if(AppUtils.getAppType(this)==AppType.Single)
        {
            AppUnit appUnit =DictionaryConfiguration.getDefaultAppUnit(this);
            // A blank unit id or a missing database file leads to DictionaryListActivity; the
            // return skips the MainActivity launch below.
            if(appUnit.getUid().trim().isEmpty() || !AppUnitUtils.isDatabaseFileAvailable(appUnit.getUid(),this))
            {
                targetActivity = DictionaryListActivity.class;


                Intent intent = new Intent(SplashScreenActivity.this, targetActivity);
                if(getIntent().getExtras()!=null)intent.putExtras(getIntent().getExtras());
                startActivity(intent);
                activity.finish();
                return;
            }
            // Otherwise the cache is cleared and the configuration is initialised for the default
            // unit. MainActivity then starts with CLEAR_TOP and recreate_activity set to true.
            AppUtils.clearCache();
            DictionaryConfiguration.init(this, appUnit);
            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("recreate_activity", true);
            if(getIntent().getExtras()!=null)intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            activity.finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isPaused = true;
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        isPaused = false;
        // Starts the target if the fragment finished while this activity was paused, because
        // onLoadingComplete skipped it then.
        if(SplashProgressFragment.finished)
        {
            Intent intent = new Intent(SplashScreenActivity.this, targetActivity);
            if(getIntent().getExtras()!=null)intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            activity.finish();
        }
    }


}
