/*
 * Hosts the tabbed pages in a ViewPager2 fed by ViewPageAdapter, a description panel holding one
 * DescriptionFragment at a time, a navigation drawer and an ordered back-press chain. loadTabs
 * builds the pages from PAGE_IDS, filtered by visibility and sorted by stored order; findPage lets
 * a recreated activity reuse pages instead of duplicating them. Entries chosen on pages or opened
 * by intents all go through showEntry, and closing goes through togglePanel. The entry-shown flag
 * tracks the panel and is saved across recreation. onAttachedTo broadcasts commands from any page
 * to every live page.
 */
package com.bravolor.mainmodel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.binding.DrawerLayoutBinding;
import app.donate.AppPromoteDialog;
import app.donate.DonateDialog;
import app.donate.WordDetailDialogFragment;
import app.bravolor.description.AppListFragment;
import app.bravolor.description.BlankFragment;
import app.bravolor.description.DescriptionFragment;
import app.bravolor.description.HistoryFragment;
import app.bravolor.description.ReminderFragment;
import app.bravolor.description.WidgetSetupFragment;
import app.bravolor.description.WordleFragment;
import app.dictionary.BaseMenuFragment;
import app.dictionary.BaseScreen;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.dictionary.HistoryCommands;
import app.dictionary.LocaleHelper;
import app.dictionary.LocaleUtils;
import app.history.FavoriteFragment;
import app.notes.PageListFragment;
import app.remoteconfig.RemoteConfigManager;
import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.MenuRes;
import app.resources.SlideAnimations;
import app.resources.StringIds;
import app.search.ui.SearchFragment;
import bookmark.BookmarksFragment;
import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import ui.tabs.ViewPageAdapter;

/**
 * The main screen: a tab per visible page, in the order the user set, opening on the start page.
 * An entry (DescriptionFragment) is shown over the pages in the description panel; training and
 * quiz sessions go into the container above everything.
 */
public class MainActivity extends BaseScreen {

    /**
     * Callbacks of AppDatabaseHelper.callback: onDictionaryTableMissing when the dictionary tables
     * are missing, onListLoaded when a page's list has loaded, to show the exit prompt.
     */
    public interface ExitListener {
        void onDictionaryTableMissing();

        void onListLoaded();
    }

    /**
     * The side a new entry enters from.
     */
    public enum SlideDirection {
        /**
         * showEntry pairs ENTER_FROM_LEFT with the new entry sliding in from the left and the old
         * one out to the right, and ENTER_FROM_RIGHT with the reverse. A null direction uses no
         * transaction animation.
         */
        ENTER_FROM_LEFT,
        ENTER_FROM_RIGHT
    }

    /**
     * Every page a tab can show, by page id.
     */
    private static final int[] PAGE_IDS = {1, 2, 3, 5, 7, 8, 9, 11, 14, 15, 16};
    /**
     * Tag of the entry fragment in card_frame. togglePanel and the back handler find it by this
     * tag to remove it or to ask canGoBack.
     */
    private static final String DESCRIPTION_TAG = "description_fragment";
    /**
     * Bundle key for the entry-shown flag, so a recreated activity restores the panel's
     * visibility.
     */
    private static final String ENTRY_SHOWN_KEY = "entry_shown";

    private DrawerLayoutBinding binding;
    /**
     * Holds the tab list. Tab indexes and page ids differ, so lookups go through indexOfTabId and
     * getTabIdAt.
     */
    private ViewPageAdapter pageAdapter;
    /** Set by onDictionaryTableMissing; the next onListLoaded then shows the exit prompt. */
    private boolean exitPending;

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleUtils is initialised before getAppLanguage reads from it. super receives the
        // context that LocaleHelper.wrap returns for that language.
        LocaleUtils.init(newBase);
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so the views created from then on use it.
        AppUtils.applyTheme(AppUtils.isResourceFlagSet(getApplicationContext()), this);
        super.onCreate(savedInstanceState);
        binding = DrawerLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.mainContent.toolbar);

        // The adapter uses the activity's fragment manager and lifecycle, so pages live in that
        // fragment manager, where findPage looks them up by tag after recreation.
        pageAdapter = new ViewPageAdapter(getSupportFragmentManager(), getLifecycle());
        ViewPager2 viewPager = binding.mainContent.viewPager;
        viewPager.setAdapter(pageAdapter);
        // Each tab's label comes from the adapter's title at that position, so labels follow the
        // sorted order that loadTabs sets.
        new TabLayoutMediator(binding.mainContent.tabLayout, viewPager,
                (tab, position) -> tab.setText(pageAdapter.getTitleAt(position))).attach();
        // The card button closes the entry with the slide animation.
        binding.mainContent.descriptionBinding.card.button.setOnClickListener(v -> togglePanel(null, true));
        // Registered with this activity as lifecycle owner, so the callback takes part only while
        // the activity is at least started.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        setupDrawer();
        // The helper has one callback field, and this assignment replaces whatever listener was
        // set there before.
        AppDatabaseHelper.getInstance(this, null).callback = new ExitListener() {
            @Override
            public void onDictionaryTableMissing() {
                exitPending = true;
            }

            @Override
            public void onListLoaded() {
                // The prompt appears only when a list finishes loading after a missing-table
                // report. Its only button finishes the activity, and setCancelable(false) stops
                // back or an outside tap from dismissing it.
                if (exitPending) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(StringIds.exitDialogMessage)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> finish())
                            .setCancelable(false)
                            .show();
                }
            }
        };
        // Remote config is initialised before its fetch is started.
        RemoteConfigManager.initRemoteConfig(this);
        RemoteConfigManager.fetchRemoteConfig(this, null);

        // Tabs are built on every create, including after recreation, so that selectPage and
        // handleIntent below can find their pages.
        loadTabs();
        // Reminder setup, start page, intent handling and the start dialogs run only on a fresh
        // start. After recreation, only the panel flag is restored here.
        if (savedInstanceState == null) {
            // the reminders: stored minutes out of range are mended, and the first start gets defaults
            AlarmController.fixAlarmsBug(this);
            AlarmController.initAlarmsFirstTime(this);
            selectPage(AppUtils.getDefaultStartPage(this));
            // Handled after selectPage, so an intent that switches page or opens an entry takes
            // precedence over the default start page.
            handleIntent(getIntent());
            // At start: the promoted apps, else the word of the day.
            if (AppPromoteDialog.Companion.shouldShow(this, 1)) {
                AppPromoteDialog.Companion.newInstance(1).show(getSupportFragmentManager(), "app_promote");
            } else if (WordDetailDialogFragment.Companion.shouldShowDialog(this)) {
                WordDetailDialogFragment.Companion.createInstance().show(getSupportFragmentManager(), "word_of_the_day");
            }
        } else {
            setEntryShown(savedInstanceState.getBoolean(ENTRY_SHOWN_KEY, false));
        }
        // Visibility is set from the flag on both paths. On a fresh start, the panel is visible
        // only if handleIntent opened an entry.
        binding.mainContent.descriptionBinding.getRoot().setVisibility(isEntryShown() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can show the panel again; the entry fragment itself is restored
        // by the fragment manager.
        outState.putBoolean(ENTRY_SHOWN_KEY, isEntryShown());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        // recreate_activity rebuilds the whole activity instead of handling the intent, so its
        // other extras are ignored.
        if (intent.getBooleanExtra("recreate_activity", false)) {
            recreate();
            return;
        }
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is checked on every resume. onReset clears it and rebuilds the tabs.
        if (AppUtils.isRecreateActivity(this)) {
            onReset();
        }
    }

    /**
     * The drawer: backup, donations, and for the Single app type the list of dictionaries.
     */
    private void setupDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, binding.drawerLayout,
                binding.mainContent.toolbar, StringIds.drawer_open, StringIds.drawer_close);
        binding.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        binding.navigationView.inflateMenu(MenuRes.main_drawer);
        android.view.Menu menu = binding.navigationView.getMenu();
        // Each drawer item is shown only when AppUtils reports the feature, so the listener below
        // needs no second check.
        menu.findItem(IdRes.nav_backup).setVisible(AppUtils.isBackupSupported(this));
        menu.findItem(IdRes.nav_donate).setVisible(AppUtils.isIapSupported(this));
        menu.findItem(IdRes.nav_dictionaries).setVisible(AppUtils.getAppType(this) == AppUtils.AppType.Single);
        binding.navigationView.setNavigationItemSelectedListener(item -> {
            // The drawer closes before any item acts, even for an item that matches no branch.
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            if (item.getItemId() == IdRes.nav_backup) {
                startActivity(new Intent(this, BackupActivity.class));
            } else if (item.getItemId() == IdRes.nav_donate) {
                new DonateDialog().show(getSupportFragmentManager(), "donate");
            } else if (item.getItemId() == IdRes.nav_dictionaries) {
                startActivity(new Intent(this, DictionaryListActivity.class).putExtra("enable_back_button", true));
            }
            return true;
        });
    }

    /**
     * A widget row ("item_id", "FROM_WIDGET") or a reminder notification ("item_id_from_alarm")
     * opens its entry; shared plain text opens the search page, which reads the text itself.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // Only plain-text shares are handled here; another send type falls through to the item-id
        // checks.
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && ClipDescription.MIMETYPE_TEXT_PLAIN.equals(intent.getType())) {
            // Any shown entry closes without animation, so the search page is visible.
            togglePanel(null, false);
            selectPage(1);
            // A page made before reads the new text once the pager has laid it out (a page the
            // pager brings back restores its old text over what its new view read); a new page
            // reads it itself.
            Fragment search = findPage(1);
            if (search instanceof SearchFragment && ((SearchFragment) search).host != null) {
                binding.mainContent.viewPager.post(() -> {
                    // getView is checked inside the posted run because the page's view may be gone
                    // by the time it runs.
                    if (search.getView() != null) ((SearchFragment) search).applySharedText();
                });
            }
        } else if (intent.hasExtra(DictItem.ITEM_ID_KEY)) {
            // pageId -1 leaves the saved description source unchanged, since an entry from a
            // widget or reminder was not chosen on a page.
            onRangeSelected(intent.getIntExtra(DictItem.ITEM_ID_KEY, 0), -1);
        } else if (intent.hasExtra("item_id_from_alarm")) {
            onRangeSelected(intent.getIntExtra("item_id_from_alarm", 0), -1);
        }
    }

    /**
     * Builds the tabs from the visible pages, sorted by their order id. A page that already exists
     * (kept by the pager or restored with the activity) is reused.
     */
    private void loadTabs() {
        List<ViewPageAdapter.Tab> tabs = new ArrayList<>();
        for (int pageId : PAGE_IDS) {
            // Hidden pages get no tab, and page 15 additionally needs widget support.
            if (!AppUtils.isPageVisible(this, pageId)) continue;
            if (pageId == 15 && !AppUtils.isWidgetSupported(this)) continue;
            Fragment fragment = findPage(pageId);
            // Reusing a found fragment keeps its state and avoids a second instance next to the
            // one the fragment manager restored.
            if (fragment == null) fragment = createPage(pageId);
            tabs.add(new ViewPageAdapter.Tab(pageId, fragment, getPageTitle(pageId), getPageIcon(pageId),
                    AppUtils.getPageOrderId(this, pageId)));
        }
        // Tabs are sorted by stored order id, not by PAGE_IDS order. For example, with order ids
        // 3, 1 and 2 for pages 1, 2 and 3, the tabs read 2, 3, 1.
        Collections.sort(tabs, (a, b) -> Integer.compare(a.getOrderId(), b.getOrderId()));
        pageAdapter.setTabs(tabs);
        // The mediator redraws the tab strip from this change as well.
        pageAdapter.notifyDataSetChanged();
    }

    private Fragment findPage(int pageId) {
        // The adapter's current tabs are checked first; only a page missing from them is looked up
        // in the fragment manager.
        int index = pageAdapter.indexOfTabId(pageId);
        if (index >= 0) return pageAdapter.getFragmentAt(index);
        // FragmentStateAdapter tags its fragments "f" + item id, and the item id is the page id.
        return getSupportFragmentManager().findFragmentByTag("f" + pageId);
    }

    private Fragment createPage(int pageId) {
        switch (pageId) {
            case 1:
                return new SearchFragment();
            case 2:
                return new HistoryFragment();
            case 3:
                return new FavoriteFragment();
            case 5:
                return new BookmarksFragment();
            case 7:
                return new AppListFragment();
            case 8:
                return new PageListFragment();
            case 9:
                return new BlankFragment();
            case 11:
                return new ReminderFragment();
            case 14:
                return new WordleFragment();
            case 15:
                return new WidgetSetupFragment();
            default:
                // Every id not listed, which within PAGE_IDS is only 16, gets TrainingFragment.
                return new com.bravolor.mainmodel.screen.training.TrainingFragment();
        }
    }

    private String getPageTitle(int pageId) {
        switch (pageId) {
            case 1:
                return getString(StringIds.tabTitle1);
            case 2:
                return getString(StringIds.tabTitle2);
            case 3:
                return getString(StringIds.tabTitle3);
            case 5:
                return getString(StringIds.tabTitle5);
            case 7:
                return getString(StringIds.tabTitle7);
            case 8:
                return getString(StringIds.tabTitle8);
            case 9:
                return getString(StringIds.tabTitle9);
            case 11:
                return getString(StringIds.tabTitle11);
            case 14:
                return getString(StringIds.tabTitle14);
            case 15:
                return getString(StringIds.tabTitle15);
            default:
                // As in createPage, any id not listed gets page 16's title.
                return getString(StringIds.tabTitle16);
        }
    }

    private int getPageIcon(int pageId) {
        switch (pageId) {
            case 1:
                return ColorRes.tabColor1;
            case 2:
                return ColorRes.tabColor2;
            case 3:
                return ColorRes.tabColor3;
            case 5:
                return ColorRes.tabColor5;
            case 7:
                return ColorRes.tabColor7;
            case 8:
                return ColorRes.tabColor8;
            case 9:
                return ColorRes.tabColor9;
            case 11:
                return ColorRes.tabColor11;
            case 14:
                return ColorRes.tabColor14;
            case 15:
                return ColorRes.tabColor15;
            default:
                // Any id not listed falls to page 16's colour, matching createPage.
                return ColorRes.tabColor16;
        }
    }

    private void selectPage(int pageId) {
        int index = pageAdapter.indexOfTabId(pageId);
        // A page with no tab, such as a hidden one, is not selected and the pager stays where it
        // is. false switches without the scroll animation.
        if (index >= 0) binding.mainContent.viewPager.setCurrentItem(index, false);
    }

    private Fragment getCurrentPage() {
        // Returns the fragment at the pager's current index.
        return pageAdapter.getFragmentAt(binding.mainContent.viewPager.getCurrentItem());
    }

    /**
     * Every page hears each command, also one the pager has dropped while it is off screen (the
     * page keeps its list and shows it again when it comes back); a page not created yet reads
     * its list when it is.
     */
    @Override
    public void onAttachedTo(HistoryCommands command) {
        // The fragment manager's fragments and the adapter's tabs are merged in a LinkedHashSet,
        // so a page present in both gets the command once. Pages whose host is null are skipped.
        Set<Fragment> pages = new LinkedHashSet<>(getSupportFragmentManager().getFragments());
        for (int i = 0; i < pageAdapter.getTabCount(); i++) pages.add(pageAdapter.getFragmentAt(i));
        for (Fragment fragment : pages) {
            if (fragment instanceof BaseMenuFragment && ((BaseMenuFragment) fragment).host != null) {
                ((BaseMenuFragment) fragment).dispatchEvent(command);
            }
        }
    }

    @Override
    public void onRangeSelected(int itemId, int pageId) {
        // the entry's next, previous and random follow the page it was chosen on
        if (pageId > -1) AppUtils.saveLastDescriptionSource(this, pageId);
        // A null direction means no slide: a closed panel rises from the bottom instead.
        showEntry(itemId, null);
    }

    @Override
    public void onItemChosen(int itemId, SlideDirection direction) {
        showEntry(itemId, direction);
    }

    /**
     * Puts the entry into the description panel and shows the panel.
     */
    private void showEntry(int itemId, SlideDirection direction) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The slides animate only the swap of the old entry for the new one inside card_frame.
        if (direction == SlideDirection.ENTER_FROM_LEFT) {
            transaction.setCustomAnimations(SlideAnimations.entry_in_left, SlideAnimations.entry_out_right);
        } else if (direction == SlideDirection.ENTER_FROM_RIGHT) {
            transaction.setCustomAnimations(SlideAnimations.entry_in_right, SlideAnimations.entry_out_left);
        }
        // replace removes whatever is in card_frame, so at most one entry fragment exists.
        // commitAllowingStateLoss does not throw when state has already been saved.
        transaction.replace(IdRes.card_frame, DescriptionFragment.newInstance(itemId), DESCRIPTION_TAG)
                .commitAllowingStateLoss();
        View panel = binding.mainContent.descriptionBinding.getRoot();
        // The panel is revealed only if it was closed; an entry replacing a shown one leaves the
        // panel where it is.
        if (!isEntryShown()) {
            setEntryShown(true);
            panel.setVisibility(View.VISIBLE);
            if (direction == null) {
                // Animates yFraction from 1 to 0 over 200 ms through the panel's setYFraction.
                ObjectAnimator.ofFloat(panel, "yFraction", 1f, 0f).setDuration(200).start();
            }
        }
    }

    @Override
    public void togglePanel(Runnable afterClose, boolean animate) {
        // The flag is cleared first, so a showEntry call during the close animation sees the panel
        // as closed and opens it again.
        if (isEntryShown()) {
            setEntryShown(false);
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment entry = fragmentManager.findFragmentByTag(DESCRIPTION_TAG);
            if (entry != null) {
                // The entry is removed at once; only the panel's slide is animated.
                fragmentManager.beginTransaction().remove(entry).commitAllowingStateLoss();
            }
            final View panel = binding.mainContent.descriptionBinding.getRoot();
            if (animate) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(panel, "yFraction", 0f, 1f).setDuration(200);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // An entry opened while the panel was closing keeps it on screen.
                        if (!isEntryShown()) panel.setVisibility(View.GONE);
                        // yFraction is reset to 0 so that a later open without animation shows the
                        // panel in place.
                        binding.mainContent.descriptionBinding.getRoot().setYFraction(0f);
                    }
                });
                animator.start();
            } else {
                panel.setVisibility(View.GONE);
            }
        }
        // afterClose runs at once, even when no entry was shown or the slide is still running.
        if (afterClose != null) afterClose.run();
    }

    @Override
    public void applyCategory(CategoryInfo category) {
        togglePanel(null, true);
        selectPage(1);
        // Sent like any other command, so every live page receives the category, not just the
        // search page.
        onAttachedTo(new HistoryCommands.CategoryChangedCommand(-1, category));
    }

    /**
     * While a page has an action mode or a text selection open, the pages can't be switched.
     */
    @Override
    public void onShowContent() {
        // Any one of the three modes locks paging; paging unlocks only when all three are off.
        boolean locked = isActionModeActive() || isSearchActionModeActive() || isSelectionModeActive();
        binding.mainContent.viewPager.setUserInputEnabled(!locked);
        TabLayout tabLayout = binding.mainContent.tabLayout;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Tab clicks are blocked as well as swipes, so neither can switch pages while locked.
            if (tab != null) tab.view.setClickable(!locked);
        }
    }

    /**
     * Tab order or visibility changed (TabVisibilityDialog): the tabs are rebuilt, staying on the
     * current page while it is still shown.
     */
    @Override
    public void onReset() {
        // Cleared first, so that onResume does not rebuild the tabs again.
        AppUtils.setRecreateActivity(this, false);
        // The current page is remembered by id rather than by index because the rebuilt tabs may
        // be in another order.
        int currentPage = pageAdapter.getTabIdAt(binding.mainContent.viewPager.getCurrentItem());
        loadTabs();
        if (pageAdapter.indexOfTabId(currentPage) >= 0) {
            selectPage(currentPage);
        } else {
            selectPage(AppUtils.getDefaultStartPage(this));
        }
    }

    @Override
    public View getContainer() {
        return binding.contentFrame;
    }

    /**
     * Back closes, in turn: the session in the container, the shown entry, the drawer; then the
     * current page may handle it (canGoBack false); then the promoted apps may be shown (type 0,
     * exit) before the activity handles it.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment session = fragmentManager.findFragmentByTag(getSessionFragmentTag());
            if (session != null) {
                // A session whose canGoBack is false keeps the press for itself; either way, back
                // handling stops here.
                if (!(session instanceof BaseMenuFragment) || ((BaseMenuFragment) session).canGoBack()) {
                    fragmentManager.beginTransaction().remove(session).commitAllowingStateLoss();
                }
                return;
            }
            if (isEntryShown()) {
                Fragment entry = fragmentManager.findFragmentByTag(DESCRIPTION_TAG);
                // As with a session, an entry whose canGoBack is false keeps the press, and the
                // panel stays open.
                if (!(entry instanceof BaseMenuFragment) || ((BaseMenuFragment) entry).canGoBack()) {
                    togglePanel(null, true);
                }
                return;
            }
            if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                binding.drawerLayout.closeDrawer(GravityCompat.START);
                return;
            }
            Fragment page = getCurrentPage();
            if (page instanceof BaseMenuFragment && !((BaseMenuFragment) page).canGoBack()) {
                return;
            }
            // On exit: the promoted apps, whose exit button finishes the activity.
            if (AppPromoteDialog.Companion.shouldShow(MainActivity.this, 0)) {
                AppPromoteDialog.Companion.newInstance(0).show(fragmentManager, "app_promote");
                return;
            }
            // Disabling this callback before dispatching again lets the next handler, or the
            // activity's default finish, take the press. Re-enabling it keeps the chain for the
            // next press.
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };
}
