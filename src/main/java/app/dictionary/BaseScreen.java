/*
 * Base for the hosting activity: pages and dialogs call it to open entries, switch the shown
 * entry, close the entry over the pages and pass commands to all pages, while the subclass does
 * the screen work behind the abstract methods. It also holds the mode and entry flags that pages
 * read and write; the setters only store values, and the screen is brought in line only when
 * onShowContent runs, as onClearAll does after clearing.
 */
package app.dictionary;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppUtils;

/**
 * The screen that hosts the pages (BaseMenuFragment) and their dialogs, which reach it by casting
 * their activity. It relays commands between pages, opens entries, and keeps the flags pages set
 * while an action mode or a text selection is open. Dialogs add it as an observer of their
 * lifecycle. MainActivity is the one implementation.
 */
public abstract class BaseScreen extends BaseActivity implements LifecycleObserver {

    /**
     * Set by pages while their action mode is open; cleared together with the other two mode flags
     * by onClearAll.
     */
    private boolean actionModeActive;
    private boolean searchActionModeActive;
    private boolean selectionModeActive;
    /**
     * True while an entry is shown over the pages.
     */
    private boolean entryShown;
    /**
     * True while the description's play controls are shown; kept here so every entry page opens
     * in the same state.
     */
    private boolean playControlsShown;
    /**
     * Assigned by the subclass; until then getAdProvider returns null.
     */
    protected app.ads.AdProvider adProvider;

    /**
     * Passes the command to every page (BaseMenuFragment.dispatchEvent).
     */
    public abstract void onAttachedTo(HistoryCommands command);

    /**
     * Opens the entry page for the item; pageId is the page it was chosen on (-1 for none).
     */
    public abstract void onRangeSelected(int itemId, int pageId);

    /**
     * Replaces the shown entry with another, entering from the given side.
     */
    public abstract void onItemChosen(int itemId, MainActivity.SlideDirection direction);

    /**
     * Replaces the shown entry with the next one (entering from the right).
     */
    public void onCountChanged(int itemId) {
        // Going through onItemChosen leaves the swap to the subclass; only the entering side is
        // fixed here.
        onItemChosen(itemId, MainActivity.SlideDirection.ENTER_FROM_RIGHT);
    }

    /**
     * This and the two openers below are the same call: open the entry with no source page (-1).
     */
    public void onIndexSelected(int itemId) {
        onRangeSelected(itemId, -1);
    }

    public void showItemDetail(int itemId) {
        onRangeSelected(itemId, -1);
    }

    public void openItem(int itemId) {
        onRangeSelected(itemId, -1);
    }

    /**
     * Closes the entry shown over the pages, if any, then runs afterClose (may be null).
     */
    public abstract void togglePanel(Runnable afterClose, boolean animate);

    /**
     * Shows the pages: closes the entry shown over them.
     */
    public void showPanel(View view) {
        // The view argument is not used, so this can serve as a click handler; the close is always
        // animated and runs nothing afterwards.
        togglePanel(null, true);
    }

    /**
     * Opens the search page on the category.
     */
    public abstract void applyCategory(CategoryInfo category);

    /**
     * Brings the screen in line with the flags (called after a flag changes).
     */
    public abstract void onShowContent();

    /**
     * Rebuilds the pages when their order or visibility was changed.
     */
    public abstract void onReset();

    /**
     * The fragment container that full-screen sessions (training, quiz) are put into.
     */
    public abstract View getContainer();

    /**
     * Tag of the fragment put into getContainer().
     */
    public String getSessionFragmentTag() {
        // A fixed tag, so the session fragment in getContainer() can be looked up and replaced by
        // the same tag.
        return "screen_container_fragment";
    }

    public app.ads.AdProvider getAdProvider() {
        return adProvider;
    }

    /**
     * A training, quiz or listening session ended: the flags its pages set are cleared.
     */
    public void onClearAll() {
        // entryShown and playControlsShown are left as they are; only the three mode flags are
        // reset before the screen is redrawn.
        actionModeActive = false;
        searchActionModeActive = false;
        selectionModeActive = false;
        onShowContent();
    }

    /**
     * A page's dialog opened (true) or closed (false).
     */
    public void onVisibilityChanged(boolean visible) {
    }

    public boolean isStarted() {
        // True in the STARTED and RESUMED states, false after onStop or before onStart.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Page id of the start page.
     */
    public int getStartPageId() {
        // Read from the app settings on each call, so a changed preference takes effect without a
        // restart.
        return AppUtils.getDefaultStartPage(this);
    }

    public boolean arePlayControlsShown() {
        return playControlsShown;
    }

    public void showPlayControls() {
        playControlsShown = true;
    }

    public void hidePlayControls() {
        playControlsShown = false;
    }

    public void setActionModeActive(boolean active) {
        actionModeActive = active;
    }

    public boolean isActionModeActive() {
        return actionModeActive;
    }

    public void setSearchActionModeActive(boolean flag) {
        searchActionModeActive = flag;
    }

    public void setSelectionModeActive(boolean flag) {
        selectionModeActive = flag;
    }

    public boolean isSearchActionModeActive() {
        return searchActionModeActive;
    }

    public boolean isSelectionModeActive() {
        return selectionModeActive;
    }

    protected void setEntryShown(boolean flag) {
        entryShown = flag;
    }

    public boolean isEntryShown() {
        return entryShown;
    }

    public boolean isEntryHidden() {
        return !entryShown;
    }
}
