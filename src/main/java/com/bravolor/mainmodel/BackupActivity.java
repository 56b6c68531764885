/*
 * Shows the backup settings screen. The base context is wrapped in the app's chosen language
 * before the activity attaches. onCreate then applies the theme, installs a toolbar tinted with
 * the primary colour as the action bar, colours the status bar and puts a backup preferences
 * fragment into the settings container. A nested preference fragment that builds its list from an
 * XML resource is also declared.
 */
package com.bravolor.mainmodel;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.bravolor.description.BackupDialog;
import app.dictionary.LocaleHelper;
import app.dictionary.LocaleUtils;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.R;

import com.bravolor.mainmodel.helper.AppUtils;

public class BackupActivity extends AppCompatActivity {

    private androidx.appcompat.widget.Toolbar toolbar;
    private BackupDialog.BackupPreferences settingsFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        // init runs first so that getAppLanguage can read the stored language; the wrapped context
        // then carries that locale into every resource lookup of this activity.
        LocaleUtils.init(newBase);
        Context context = LocaleHelper.wrap(newBase, LocaleUtils.getAppLanguage(newBase));
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(AppUtils.isResourceFlagSet(getApplicationContext()))
            AppUtils.applyTheme(true, this);
        else
            AppUtils.applyTheme(false, this);

        setContentView(LayoutRes.backupLayout);

        toolbar = (androidx.appcompat.widget.Toolbar) findViewById(IdRes.backupToolbarId);
        setSupportActionBar(toolbar);
        // These act on the support action bar set just above, so they must follow
        // setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        int color = AppUtils.getPrimaryColor(this);
        toolbar.setBackgroundColor(color);

        Window window = getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // A status bar colour only shows when the window draws its own system bar backgrounds and
        // the status bar is not translucent, so both flag changes come before setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// update the status bar color:

        window.setStatusBarColor(AppUtils.getActivityPrimaryColor(this));

        // The backup preferences act on their items (file and cloud backup, restore, auto backup).
        settingsFragment = new BackupDialog.BackupPreferences();

        // replace is used rather than add, so after a recreation the fragment restored into the
        // container is swapped for the new one instead of a second copy being stacked on it.
        getSupportFragmentManager().beginTransaction().replace(IdRes.settingsContainerId, settingsFragment).commit();

    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_online_backup);
        }

    }
}
