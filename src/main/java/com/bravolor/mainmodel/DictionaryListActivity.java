/*
 * Shows the dictionary list screen in the app's chosen language. onCreate applies the theme, sets
 * a tinted toolbar as the action bar, shows the up arrow only when the launching intent asks for
 * it, and adds a single AppsFragment to the frame container. Pressing the up arrow closes the
 * activity.
 */
package com.bravolor.mainmodel;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.apps.AppsFragment;
import app.dictionary.LocaleHelper;
import app.dictionary.LocaleUtils;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import com.bravolor.mainmodel.helper.AppUtils;

public class DictionaryListActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleUtils.init(newBase);
        Context context = LocaleHelper.wrap(newBase, LocaleUtils.getAppLanguage(newBase));
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever the theme call sets is in
        // place when the layout is inflated.
        AppUtils.applyTheme(AppUtils.isResourceFlagSet(getApplicationContext()), this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.dictionaryListLayout);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(IdRes.dictionaryToolbarId);
        setSupportActionBar(toolbar);

        int color = AppUtils.getPrimaryColor(this);
        toolbar.setBackgroundColor(color);

        // The up arrow appears only if the extra is present and true; a missing extra or false
        // hides it, and both branches skip the call when there is no action bar.
        if(getIntent().hasExtra("enable_back_button") && getIntent().getExtras().getBoolean("enable_back_button")) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            }
        setTitle(getString(StringIds.dictionaryListTitle));

        Window window = getWindow();

        window.setStatusBarColor(AppUtils.getActivityPrimaryColor(this));


        FrameLayout frameContainer = findViewById(IdRes.frameContainerId);

        // After a recreation the fragment manager restores the tagged fragment, so the lookup by
        // tag keeps a second AppsFragment from being added over it.
        if (getSupportFragmentManager().findFragmentByTag("dictionary_list_fragment") == null) {
            // Create a new AppsFragment.
            AppsFragment appsFragment = new AppsFragment();

            getSupportFragmentManager().beginTransaction().add(frameContainer.getId(), appsFragment, "dictionary_list_fragment").commit();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just finishes this activity; any other item goes to the default
            // handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
