/*
 * Base fragment for the pages of a BaseScreen activity. It adds the shared page menu, keeps that
 * menu's default-page checkbox in step with the stored start page, and routes HistoryCommands to
 * overridable hooks. The activity is captured as host in onCreate and is used to broadcast
 * commands and set the action bar title. dispatchEvent skips commands carrying this page's own ID
 * and calls the matching empty hook, so subclasses override only the events they handle.
 */
package app.dictionary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import app.ads2.AppAdsManager;
import app.donate.TabVisibilityDialog;
import logging.Logger;
import app.notes.Note;
import app.resources.IdRes;
import app.resources.MenuRes;
import bookmark.Folder;
import bookmark.ThreadItem;
import com.bravolor.mainmodel.helper.AppUtils;

public abstract class BaseMenuFragment extends Fragment implements MenuProvider {

    /**
     * Set in onCreate by casting the activity, so it is null before that, and an activity that is
     * not a BaseScreen fails there with ClassCastException.
     */
    public BaseScreen host;
    /**
     * Default-page checkbox from the most recently created menu; it is null until onCreateMenu
     * runs, or if page_menu has no menu_default_page item, so every use checks for null.
     */
    private MenuItem menuItem;
    private boolean visibleTab = false;

    /**
     * Dismiss callback for the tab visibility dialog; it resets the whole host, not just this
     * page.
     */
    private void reloadHost() {
        host.onReset();
    }

    /**
     * Identifies the page in commands, in the stored default start page and in the menu check
     * state; two pages sharing an ID would ignore each other's commands.
     */
    public abstract int getPageId();

    public void uncheckMenuItem() {
        if (menuItem != null)
            menuItem.setChecked(false);
    }

    public boolean canGoBack() {
        return true;
    }

    /**
     * At most one hook runs per command: the first matching instanceof branch wins, and a command
     * of any other type is dropped silently. Example: a DefaultPageChangedCommand sent by page 2
     * is skipped on page 2 and unchecks the default-page item on every other page that receives
     * it.
     */
    public void dispatchEvent(HistoryCommands command) {
        // commands sent by this page itself are ignored
        if (command.getPageId() == getPageId())
            return;
        if (command instanceof HistoryCommands.BookmarkCommand) {
            onFavoriteAdded(((HistoryCommands.BookmarkCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.RemoveFavorite) {
            onFavoriteRemoved(((HistoryCommands.RemoveFavorite) command).getPayload());
        } else if (command instanceof HistoryCommands.RecordStats) {
            onHistoryRecorded(((HistoryCommands.RecordStats) command).getPayload());
        } else if (command instanceof HistoryCommands.AddBookmarkCommand) {
            onBookmarkAdded(((HistoryCommands.AddBookmarkCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.RemoveBookmarkItemCommand) {
            // Passes the folder ID and then the item ID, in that order, into the hook's start and
            // end parameters.
            onBookmarkItemRemoved(((HistoryCommands.RemoveBookmarkItemCommand) command).getFolderId(), ((HistoryCommands.RemoveBookmarkItemCommand) command).getItemId());
        } else if (command instanceof HistoryCommands.AddNote) {
            onAddNote(((HistoryCommands.AddNote) command).getPayload());
        } else if (command instanceof HistoryCommands.UpdateNote) {
            onUpdateNote(((HistoryCommands.UpdateNote) command).getPayload());
        } else if (command instanceof HistoryCommands.DeleteNote) {
            onDeleteNote(((HistoryCommands.DeleteNote) command).getPayload());
        } else if (command instanceof HistoryCommands.UpdateItem) {
            onUpdateItem(((HistoryCommands.UpdateItem) command).getPayload());
        } else if (command instanceof HistoryCommands.EditItem) {
            onEditItem(((HistoryCommands.EditItem) command).getPayload());
        } else if (command instanceof HistoryCommands.RestoreItem) {
            onRestoreItem(((HistoryCommands.RestoreItem) command).getPayload());
        } else if (command instanceof HistoryCommands.DeleteItem) {
            onDeleteItem(((HistoryCommands.DeleteItem) command).getPayload());
        } else if (command instanceof HistoryCommands.ResetCommand) {
            onReset();
        } else if (command instanceof HistoryCommands.HistoryClearedCommand) {
            onHistoryCleared();
        } else if (command instanceof HistoryCommands.AddBookmarkItemCommand) {
            onBookmarkItemAdded(((HistoryCommands.AddBookmarkItemCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.PageSelectedCommand) {
            onPageSelected(((HistoryCommands.PageSelectedCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.ModeChangedCommand) {
            onModeChanged(((HistoryCommands.ModeChangedCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.UpdateBookmarkCommand) {
            onBookmarkUpdated(((HistoryCommands.UpdateBookmarkCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.RefreshRequestedCommand) {
            onRefreshRequested();
        } else if (command instanceof HistoryCommands.ClickCommand) {
            onSearchItemClicked();
        } else if (command instanceof HistoryCommands.ClearCommand) {
            onNotesCleared();
        } else if (command instanceof HistoryCommands.ClearFavorites) {
            onFavoritesCleared();
        } else if (command instanceof HistoryCommands.ListEmptyCommand) {
            onListEmpty();
        } else if (command instanceof HistoryCommands.FilterAppliedCommand) {
            onAppListResult(((HistoryCommands.FilterAppliedCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.LoadStartedCommand) {
            onLoadStarted();
        } else if (command instanceof HistoryCommands.CategoryChangedCommand) {
            onCategoryOpened(((HistoryCommands.CategoryChangedCommand) command).getPayload());
        } else if (command instanceof HistoryCommands.DefaultPageChangedCommand) {
            uncheckMenuItem();
        } else if (command instanceof HistoryCommands.SortChangedCommand) {
            onSortChanged();
        }
    }

    /**
     * Selecting this page's default-page item checks it, saves getPageId() as the default start
     * page and sends a DefaultPageChangedCommand through the host so that other pages uncheck
     * theirs. The method returns false in every branch, leaving the item unconsumed for other menu
     * handlers.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        Logger.log("onMenuItemSelected");
        if (menuItem != null && item.getItemId() == menuItem.getItemId()) {
            menuItem.setChecked(true);
            AppUtils.setDefaultStartPage(getContext(), getPageId());
            host.onAttachedTo(new HistoryCommands.DefaultPageChangedCommand(getPageId()));
        } else if (item.getItemId() == app.resources.IdRes.menu_tab_visibility) {
            TabVisibilityDialog visibilityDialog = new TabVisibilityDialog();
            // The host observes the dialog's lifecycle, and dismissing the dialog resets the host
            // through reloadHost.
            visibilityDialog.getLifecycle().addObserver(host);
            visibilityDialog.setDismissListener(this::reloadHost);
            // Any exception from show is caught and dropped, for example a fragment transaction
            // refused after the activity saved its state; the dialog then just does not appear.
            try {
                if (getActivity() != null) {
                    visibilityDialog.show(getActivity().getSupportFragmentManager(), "tab_visibility_fragment_manager");
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    public void setVisibleTab(boolean visibleTab) {
        this.visibleTab = visibleTab;
    }

    /**
     * This and the other empty hooks below are called from dispatchEvent with the command's
     * payload and do nothing by default.
     */
    public void onBookmarkItemAdded(Folder folder) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (BaseScreen) getActivity();
    }

    public void onReset() {

    }

    public void onFavoriteAdded(DictItem item) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages share the host's action bar, so the title is reapplied each time this page
        // resumes.
        updateActionBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Removing first stops the provider from being registered twice when the view is
            // recreated. Tying it to the view lifecycle at RESUMED shows the menu only while this
            // page is resumed and drops it when the view is destroyed. invalidateMenu then
            // rebuilds the menu so onCreateMenu runs.
            getActivity().removeMenuProvider(this);
            getActivity().addMenuProvider(this, getViewLifecycleOwner(), androidx.lifecycle.Lifecycle.State.RESUMED);
            getActivity().invalidateMenu();
        }
    }

    /**
     * Does nothing unless a subclass returns a non-null title; otherwise it hides the up arrow and
     * shows that title.
     */
    public void updateActionBar() {
        if (host != null && host.getSupportActionBar() != null && getActionBarTitle() != null) {
            host.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            host.getSupportActionBar().setDisplayShowTitleEnabled(true);
            host.setTitle(getActionBarTitle());
        }
    }

    public String getActionBarTitle() {
        return null;
    }

    public void onHistoryRecorded(PageRef folder) {

    }

    public void onAddNote(Note note) {

    }

    public void onBookmarkItemRemoved(int start, int end) {

    }

    public void onSearchItemClicked() {

    }

    public void onFavoriteRemoved(int page) {

    }

    public void onUpdateItem(DictItem item) {

    }

    public void onDeleteNote(Note note) {

    }

    public boolean isVisibleTab() {
        return visibleTab;
    }

    public void onDeleteItem(int position) {

    }

    public void onUpdateNote(Note note) {

    }

    public void onAppListResult(AppAdsManager.Result pageRef) {

    }

    public void onEditItem(DictItem item) {

    }

    public void onModeChanged(int mode) {

    }

    public void onRestoreItem(DictItem dictItem) {

    }

    public void onHistoryCleared() {

    }

    public void onBookmarkUpdated(ThreadItem item) {

    }

    public void onRefreshRequested() {

    }

    public void onNotesCleared() {

    }

    public void onFavoritesCleared() {

    }

    public void onListEmpty() {

    }

    public void onLoadStarted() {

    }

    public void onPageSelected(int position) {

    }

    public void onCategoryOpened(CategoryInfo categoryChange) {

    }

    public void onBookmarkAdded(ThreadItem threadItem) {

    }

    public void onSortChanged() {

    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        // Runs whenever the menu is built or invalidated. The default-page item starts checked
        // only if the stored start page equals this page's ID: a stored 3 checks it on page 3 and
        // leaves it unchecked on page 1.
        menuInflater.inflate(MenuRes.page_menu, menu);
        menuItem = menu.findItem(IdRes.menu_default_page);
        if (menuItem != null)
            menuItem.setChecked(AppUtils.getDefaultStartPage(getContext()) == getPageId());
    }
}
