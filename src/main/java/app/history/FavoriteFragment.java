/*
 * Shows the user's favorite entries in a RecyclerView, reading them from AppDatabaseHelper in
 * pages whose offsets step by 100, and keeps the list in step with events the host sends through
 * HistoryAdapter.ItemListener. A task started in onCreate loads the first batch, rebuilding enough
 * pages to restore a saved scroll position, then builds the adapter. onCreateView attaches that
 * adapter if it already exists, and a scroll listener fetches further pages on worker threads
 * whose results are appended on the UI thread. The fields offset, sortMode, hasMore, pendingItems
 * and favorites are shared by those threads and by the menu actions that clear and reload the
 * list. Long presses start a selection action mode whose bookmark, delete, export and speech
 * actions work on the adapter's selected ids.
 */
package app.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.screen.training.Set;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.dictionary.BaseMenuFragment;
import app.dictionary.DictItem;
import app.dictionary.HistoryCommands;
import app.notes.Note;
import app.quiz.review.TrainingSetupDialog;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;
import app.bravolor.description.TtsDialogFragment;
import bookmark.AddBookmarkFragment;
import ui.BaseTask;
import export.ExportDialog;
import analytics.Analytics;
import logging.Logger;

/**
 * Acts as the adapter's item listener and receives list-change events from the host. Most handlers
 * return early while favorites or adapter is still null, which is the case until the first load
 * has finished.
 */
public class FavoriteFragment extends BaseMenuFragment implements
        HistoryAdapter.ItemListener {
    /**
     * Row offset of the most recently requested page. It grows by 100 per scroll-triggered load,
     * is reset to 0 by the reload actions, and is saved with the first visible row when an item is
     * opened.
     */
    private int offset;
    /**
     * Sort code passed to both getFavorites calls; see onOptionsItemSelected for the values.
     */
    private int sortMode;
    /**
     * Rows the adapter displays. The adapter is built over this same list in onPostLoad, so every
     * in-place change here is followed by an adapter notification.
     */
    private List favorites;
    /**
     * Page fetched by a worker in loadMoreItems and consumed by appendPendingItems on the UI
     * thread.
     */
    private List pendingItems;
    private AppDatabaseHelper database;
    private LinearLayout emptyView;
    private HistoryAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * loadMoreTask runs on a new thread for each page; refreshTask is posted to the UI thread with
     * that page.
     */
    private Runnable loadMoreTask;
    private Runnable refreshTask;
    /**
     * Gate for scroll-triggered loads. It is cleared when such a load starts and set again only
     * after a page brings rows, so further scrolling starts no new load until the pending page has
     * been appended.
     */
    private boolean hasMore;
    private MenuItem trainingMenuItem;
    private MenuItem defaultSortItem;
    private ImageView emptyIcon;
    private MenuItem deleteMenuItem;
    /**
     * One-shot loader for the first batch, started from onCreate.
     */
    private BaseTask loadTask;
    /**
     * Non-null while the selection action mode is shown; onItemClick uses it to turn taps into
     * selection toggles.
     */
    private ActionMode actionMode;

    @Override
    public int getPageId() {
        // Page id handed to the host with an opened item and in the history commands this fragment
        // posts.
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class already reports the tab visible, setup and the first load are
        // skipped. Otherwise the flag is set, so a later onCreate skips them.
        if(isVisibleTab()) {
            return;
        }
        setVisibleTab(true);
        this.setHasOptionsMenu(true);
        // Starts with the default sort at the first page, with scroll loading enabled.
        this.sortMode = 0;
        this.offset = 0;
        this.hasMore = true;
        database = AppDatabaseHelper.getInstance(getActivity(), null);
        loadMoreTask = this::loadMoreItems;
        refreshTask = this::appendPendingItems;
        loadTask = new BaseTask() {
            // Both values are written in the background step and read in onPostLoad to restore the
            // scroll position.
            int startOffset;
            int firstVisibleIndex;

            protected String loadInBackground(String... params) {
                Logger.log("database: getFavorities: startOffSet: " + startOffset);
                // limit stays -1 when no position was saved; otherwise it covers every page up to
                // the saved one.
                int limit = -1;
                int[] pos = AppUtils.getFavoriteListPosition(getContext());
                if(pos != null) {
                    firstVisibleIndex = pos[0];
                    // reload every page up to the saved position
                    int pageNumber = (int) Math.ceil((firstVisibleIndex + 1) / 100.0F);
                    // Clamps to at least one page. A saved index of -1 would otherwise give
                    // ceil(0) = 0 pages.
                    pageNumber = pageNumber < 1 ? 1 : pageNumber;
                    limit = 100 * pageNumber;
                    startOffset = limit - 100;
                } else {
                    startOffset = 0;
                    firstVisibleIndex = -1;
                }
                try {
                    // Reads from the current offset, which onCreate has just set to 0, not from
                    // startOffset. This fetches every page up to the saved position in a single
                    // call.
                    favorites = getDatabase(FavoriteFragment.this).getFavorites(getOffset(FavoriteFragment.this),
                            limit, getSortMode(FavoriteFragment.this));
                } catch (Exception e) {
                    // A failed query leaves an empty list, so the empty view is still shown and
                    // favorites is not left unset.
                    favorites = new ArrayList();
                }
                return null;
            }

            protected void onPostLoad(String s) {
                super.onPostExecute(s);
                // The database's list-loaded callback fires even when the fragment can no longer
                // show the result.
                if (getDatabase(FavoriteFragment.this) != null) {
                    if(getDatabase(FavoriteFragment.this).callback != null) {
                        getDatabase(FavoriteFragment.this).callback.onListLoaded();
                    }
                }
                // Stops here when the fragment is no longer attached to an activity.
                if (getFavorites(FavoriteFragment.this) == null || getActivity() == null) {
                    return;
                }
                // Builds the adapter over the shared favorites list. If the view is created only
                // after this runs, onCreateView attaches the adapter instead.
                adapter = new HistoryAdapter(getContext(), FavoriteFragment.this, getFavorites(FavoriteFragment.this));
                if (getRecyclerView(FavoriteFragment.this) != null) {
                    getRecyclerView(FavoriteFragment.this).setAdapter(getAdapter(FavoriteFragment.this));
                }
                onItemCountChanged(getFavorites(FavoriteFragment.this).size());
                // Applies only to a restored position past the first row. offset becomes the last
                // loaded page's offset, so the next scroll load continues after it, and the list
                // jumps to the saved row. For index 250 that is offset 200, and the next scroll
                // load asks for offset 300.
                if (firstVisibleIndex > 0) {
                    setOffset(FavoriteFragment.this, startOffset);
                    if (getRecyclerView(FavoriteFragment.this) != null) {
                        getRecyclerView(FavoriteFragment.this).scrollToPosition(firstVisibleIndex);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // Adapts the generic task signature. The single empty string passed to execute is
                // copied into a String array but never read.
                return loadInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostLoad((String) result);
            }
        };
        loadTask.execute(new String[]{""});
    }

    /**
     * Runs on a worker thread: it fetches the page at offset and hands it to the UI thread, which
     * appends rows not already present and notifies the adapter.
     */
    private void loadMoreItems() {
        Logger.log("database: loadMoreListItems: startOffSet:" + offset);
        // Starts from an empty list, so a failed query leaves nothing to append and nothing is
        // posted.
        pendingItems = new ArrayList();
        try {
            pendingItems = database.getFavorites(offset, 0, sortMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A detached fragment also gets no post, so hasMore stays false there as well.
        if (getActivity() != null && pendingItems != null && pendingItems.size() > 0) {
            Logger.log("database: returnRes: startOffSet:" + offset);
            // The list read by the adapter may only be changed on the main thread, so the
            // deduplicate-and-append step is posted there. It sets hasMore again only when the
            // page returned rows, so an empty page stops further scroll-triggered loads.
            getActivity().runOnUiThread(refreshTask);
        }
    }

    /**
     * Full refresh used by the reload actions after the lists have been cleared.
     */
    private void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deduplicates the rows fetched by loadMoreItems and appends them; it must already be running
     * on the UI thread because it notifies the adapter directly.
     */
    private void appendPendingItems() {
        if(pendingItems != null && pendingItems.size() > 0) {
            // Walks backward so that removing a duplicate does not shift the rows still to be
            // checked. Duplicates are found by DictItem equality; for example, an item placed at
            // the top by onFavoriteAdded can come back again in a later page.
            for (int i = pendingItems.size() - 1; i >= 0; i--) {
                if(favorites.contains(pendingItems.get(i))) {
                    pendingItems.remove(i);
                }
            }
            if(pendingItems.size() > 0) {
                favorites.addAll(pendingItems);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                onItemCountChanged(favorites.size());
            }
            // Set even when every fetched row was a duplicate, so scrolling can still fetch the
            // page after it.
            hasMore = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.log("onCreateView");
        View view = inflater.inflate(LayoutRes.fragmentFavorite, container, false);
        emptyView = view.findViewById(IdRes.emptyLayout);
        emptyIcon = view.findViewById(IdRes.emptyImage);
        recyclerView = view.findViewById(IdRes.favoriteList);
        // The RecyclerView's own size does not change with its contents, which lets it skip
        // re-measuring itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // Covers a view created after the first load has already finished; otherwise onPostLoad
        // attaches the adapter later.
        if(adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        // Scroll bars are hidden when running under Espresso tests.
        if(AppUtils.isEspressoTest()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int itemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Loads the next page once fewer than 100 rows remain past the last visible one.
                // For example, 300 rows with row 210 visible leaves 90, so offset goes from 200 to
                // 300 and a worker fetches that page. offset is advanced before the thread starts,
                // so the worker reads the new value.
                if (hasMore && (itemCount - lastVisibleItem) < 100) {
                    offset += 100;
                    new Thread(null, loadMoreTask).start();
                    // Clearing the flag after start is enough, because the worker's result is
                    // applied later on this same UI thread and cannot set hasMore back before this
                    // line runs.
                    hasMore = false;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        emptyIcon.setColorFilter(AppUtils.getPrimaryColor(getActivity()));
        // Syncs the empty view with whatever has already loaded; before the first load the list
        // counts as empty.
        onItemCountChanged(favorites != null ? favorites.size() : 0);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes any open selection mode so its callback restores the host's state.
        finishActionMode();
    }

    @Override
    public void onFavoriteAdded(DictItem item) {
        Logger.log("addFavorite: 1: : " + item.id + " : " + item.title);
        if (favorites == null || adapter == null) {
            return;
        }
        Logger.log("addFavorite: 2: : " + item.id + " : " + item.title);
        if (!favorites.contains(item)) {
            // Stamps the add time in seconds since the epoch and puts the item first, whatever
            // sortMode is. An item already in the list is left unchanged.
            long currentTime = System.currentTimeMillis() / 1000L;
            item.favoriteDate = (int) currentTime;
            favorites.add(0, item);
            adapter.notifyDataSetChanged();
            onItemCountChanged(favorites.size());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.favoriteMenu, menu);
        defaultSortItem = menu.findItem(IdRes.sortDefault);
        deleteMenuItem = menu.findItem(IdRes.deleteAll);
        trainingMenuItem = menu.findItem(IdRes.training);
        trainingMenuItem.setVisible(AppUtils.isPageVisible(getContext(), 10));
        menu.findItem(IdRes.quiz).setVisible(AppUtils.isPageVisible(getContext(),
                12));
        // The page visibility codes 10 and 12 control the training and quiz items; their meaning
        // is defined by AppUtils.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items mark themselves checked and re-query from the first page with the new mode.
        if(item.getGroupId() == IdRes.sortGroup) {
            item.setChecked(true);
            // Sort mode codes as getFavorites reads them: 0 is the default order, 1 ascending,
            // 3 alphabetical, 2 reverse alphabetical. Any other item in the sort group falls back
            // to 0.
            sortMode = 0;
            if(item.getItemId() == IdRes.sortAscending) {
                sortMode = 1;
            } else if (item.getItemId() == IdRes.sortReverseAlphabetical) {
                sortMode = 2;
            } else if (item.getItemId() == IdRes.sortAlphabetical) {
                sortMode = 3;
            }
            reloadFromStart();
        } else if(item.getItemId() == IdRes.deleteAll) {
            confirmDeleteAll();
        } else if(item.getItemId() == IdRes.resetList) {
            reloadAll();
        } else if(item.getItemId() == IdRes.training) {
            openTrainingSetManager();
        } else if(item.getItemId() == IdRes.quiz) {
            openQuizSetManager();
        } else if(item.getItemId() == IdRes.playAll) {
            showTtsDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTtsDialog() {
        // Collects favorite ids from the database, unboxing each into an int array. When there are
        // none, no dialog opens and nothing is logged.
        List ids = database.getFavoriteItemIds(-1, 2);
        int[] arr = new int[ids.size()];
        for(int i = 0; i < ids.size(); i++) {
            arr[i] = (int) ids.get(i);
        }
        if(arr.length > 0) {
            TtsDialogFragment dialog = TtsDialogFragment.newInstance(arr);
            dialog.getLifecycle().addObserver(host);
            // The dialog is shown only while the activity is still running. A failure to show it
            // is reported to Crashlytics instead of crashing.
            if(getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.log(Analytics.AnalyticsScreen.page_favorite, Analytics.Action.TTS_PLAYER,
                    getContext());
        }
    }

    private void openQuizSetManager() {
        // Opens the set dialog for the favorite set. It differs from openTrainingSetManager only
        // in passing 2 where that method passes 1. A failure to show is ignored, and the analytics
        // event is logged either way.
        try {
            TrainingSetupDialog dialog = TrainingSetupDialog.newInstance(1,
                    2, new Set.FavoriteSet());
            dialog.getLifecycle().addObserver(host);
            dialog.show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
        }
        Analytics.log(Analytics.AnalyticsScreen.page_favorite, Analytics.Action.QUIZ, getContext());
    }

    private void openTrainingSetManager() {
        try {
            TrainingSetupDialog dialog = TrainingSetupDialog.newInstance(1,
                    1, new Set.FavoriteSet());
            dialog.getLifecycle().addObserver(host);
            dialog.show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
        }
        Analytics.log(Analytics.AnalyticsScreen.page_favorite, Analytics.Action.TRAINING, getContext());
    }

    @Override
    public void onFavoritesCleared() {
        if (favorites == null || adapter == null) {
            return;
        }
        // The count is taken before clearing, so the removal notice covers all the old rows.
        int size = favorites.size();
        favorites.clear();
        adapter.notifyItemRangeRemoved(0, size);
        onItemCountChanged(favorites.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume");
    }

    @Override
    public String getActionBarTitle() {
        return getString(StringIds.favoritesTitle);
    }

    @Override
    public void onEditItem(DictItem item) {
        // Marks the matching row edited and redraws only that row; the row is found by DictItem
        // equality.
        if (item == null || favorites == null || adapter == null) {
            return;
        }
        int position = favorites.indexOf(item);
        if (position > -1) {
            ((DictItem) favorites.get(position)).isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Unlike reloadFromStart, this also returns to the default sort and re-checks its menu item
     * before fetching from offset 0. Clearing the saved position keeps a later first load from
     * jumping back to it.
     */
    private void reloadAll() {
        if(favorites != null) {
            favorites.clear();
        }
        if(pendingItems != null) {
            pendingItems.clear();
        }
        notifyAdapter();
        onItemCountChanged(0);
        defaultSortItem.setChecked(true);
        recyclerView.scrollToPosition(0);
        sortMode = 0;
        offset = 0;
        AppUtils.clearFavoriteListPosition(getContext());
        new Thread(null, loadMoreTask).start();
    }

    @Override
    public void onAddNote(Note note) {
        if(note == null || favorites == null || adapter == null) {
            return;
        }
        // A probe item built from the note's book id locates the row, so the match depends on how
        // DictItem equality treats that id.
        DictItem di = new DictItem(note.getBookId());
        int i = favorites.indexOf(di);
        if (i > -1) {
            ((DictItem) favorites.get(i)).hasNote = true;
            adapter.notifyItemChanged(i);
        }
    }

    @Override
    public void onDeleteNote(Note note) {
        if(note == null || favorites == null || adapter == null) {
            return;
        }
        // Mirror of onAddNote that clears the note mark instead of setting it.
        DictItem di = new DictItem(note.getBookId());
        int i = favorites.indexOf(di);
        if (i > -1) {
            ((DictItem) favorites.get(i)).hasNote = false;
            adapter.notifyItemChanged(i);
        }
    }

    @Override
    public void onFavoriteRemoved(int bookId) {
        if (favorites == null || adapter == null) {
            return;
        }
        // Finds the row with a probe item built from the id and removes it with a single-row
        // notice.
        DictItem temp = new DictItem(bookId);
        int position = favorites.indexOf(temp);
        if (position > -1) {
            favorites.remove(position);
            adapter.notifyItemRemoved(position);
            onItemCountChanged(favorites.size());
        }
    }

    @Override
    public void onDeleteItem(int langId) {
        if (favorites == null || adapter == null) {
            return;
        }
        // This probe uses the no-argument constructor and sets its id field directly.
        DictItem temp = new DictItem();
        temp.id = langId;
        int position = favorites.indexOf(temp);
        if (position > -1) {
            favorites.remove(position);
            adapter.notifyItemRemoved(position);
            onItemCountChanged(favorites.size());
        }
    }

    @Override
    public void onNotesCleared() {
        if (favorites == null || adapter == null) {
            return;
        }
        // Only rows whose note mark actually changes are redrawn.
        for (int i = 0; i < favorites.size(); i++) {
            DictItem favorite = (DictItem) favorites.get(i);
            if (favorite.hasNote) {
                favorite.hasNote = false;
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onReset() {
        if(adapter == null) {
            return;
        }
        // Text appearance is refreshed first; then every row rebinds to pick it up.
        adapter.refreshTextAppearance();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(HistoryAdapter.SelectedEntry wrapper) {
        // While selection mode is active, a tap toggles selection the same way a long press does.
        // Otherwise taps are not handled here.
        if(actionMode != null) {
            onItemLongClick(wrapper);
        }
    }

    @Override
    public void onItemLongClick(HistoryAdapter.SelectedEntry wrapper) {
        // Entries without a DictItem are ignored.
        if(wrapper.entry == null) {
            return;
        }
        adapter.toggleSelection(wrapper);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        // Selecting the first row starts the action mode, and deselecting the last one finishes
        // it. onDestroyActionMode then clears the selection and resets actionMode.
        if (hasCheckedItems && actionMode == null) {
            // there are some selected items, start the actionMode
            actionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new SelectionActionCallback());
            // Every row is rebound once selection mode begins.
            adapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && actionMode != null) {
            // there no selected items, finish the actionMode
            actionMode.finish();
        }
        // The title shows the current selection count.
        if (actionMode != null) {
            // set action mode title
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    @Override
    public void onItemOpened(int position) {
        // Saves the first visible row and the current offset before navigating. The loader in
        // onCreate reads only the first value, and uses it to rebuild enough pages on return.
        int[] pos = new int[2];
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
        pos[0] = firstVisibleItem;
        pos[1] = offset;
        AppUtils.saveFavoriteListPosition(getContext(), pos);
        // An out-of-range position still saves the scroll position but opens nothing.
        if (position < favorites.size() && position > -1) {
            DictItem item = (DictItem) favorites.get(position);
            if (item != null) {
                host.onRangeSelected(item.id, getPageId());
            }
        }
    }

    @Override
    public void onRestoreItem(DictItem item) {
        if (item == null || favorites == null || adapter == null) {
            return;
        }
        int position = favorites.indexOf(item);
        if (position > -1) {
            ((DictItem) favorites.get(position)).isEdited = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Same effect as onEditItem; onRestoreItem clears the mark again.
     */
    @Override
    public void onUpdateItem(DictItem item) {
        if (item == null || favorites == null || adapter == null) {
            return;
        }
        int position = favorites.indexOf(item);
        if (position > -1) {
            ((DictItem) favorites.get(position)).isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onItemCountChanged(int count) {
        // INVISIBLE keeps the empty view's layout space. Delete-all is enabled only while there
        // are rows. Either view may not exist yet, depending on whether the view or the menu was
        // created first, hence the null checks.
        if (emptyView != null) {
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if(deleteMenuItem != null) {
            deleteMenuItem.setEnabled(count != 0);
        }
    }

    @Override
    public long removeItem(int id, boolean updateSelection) {
        // A positive count is treated as success and triggers the selection update, the host
        // command and analytics. The row is not removed from favorites here; confirmRemoveSelected
        // does that itself.
        long c = database.toggleFavorite(id, false);
        if (c > 0) {
            // With updateSelection, the id is dropped from the selection and the action mode title
            // is updated, or the mode is finished when nothing is left.
            if(updateSelection && actionMode != null) {
                if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
                    if(adapter.getSelectedItems().get(id)) {
                        adapter.getSelectedItems().delete(id);
                        updateActionModeTitle();
                    }
                }
            }
            host.onAttachedTo(new HistoryCommands.RemoveFavorite(getPageId(), id));
            Analytics.log(Analytics.AnalyticsScreen.FAVORITE, Analytics.Action.DELETE, getContext());
            Analytics.log(Analytics.AnalyticsScreen.page_favorite, Analytics.Action.FAV_DELETE, getContext());
        }
        return c;
    }

    /**
     * Updates the action mode title, or finishes the action mode when nothing is selected.
     */
    private void updateActionModeTitle() {
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && actionMode != null) {
            actionMode.setTitle(String
                    .valueOf(adapter.getSelectedCount()));
        } else if(!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Callbacks for the selection action mode: they build its menu, route its actions to the
     * fragment's dialogs and removal, and restore host state when the mode ends.
     */
    private class SelectionActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(MenuRes.selectionMenu, menu);
            menu.findItem(IdRes.actionFavorite).setVisible(false);
            // The speech, bookmark and export actions are hidden when AppUtils reports them
            // unavailable. The levels 3 and 5 are as AppUtils defines them.
            if (!AppUtils.isTtsSupported(getActivity())) {
                menu.findItem(IdRes.actionTts).setVisible(false);
            }
            if (!AppUtils.isFeatureEnabledByLevel(getContext(), 3)) {
                menu.findItem(IdRes.actionFavorite).setVisible(false);
            }
            if (!AppUtils.isFeatureEnabledByLevel(getContext(), 5)) {
                menu.findItem(IdRes.actionBookmark).setVisible(false);
            }
            if (!AppUtils.isExportSupported(getActivity())) {
                menu.findItem(IdRes.actionExport).setVisible(false);
            }
            // Tells the host that selection mode is active and asks it to show content.
            host.setActionModeActive(true);
            host.onShowContent();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == IdRes.actionBookmark) {
                triggerBookmarkDialog(FavoriteFragment.this);
            } else if (id == IdRes.actionDelete) {
                triggerConfirmRemove(FavoriteFragment.this);
            } else if (id == IdRes.actionExport) {
                triggerExportDialog(FavoriteFragment.this);
            } else if (id == IdRes.actionTts) {
                triggerTtsPlayer(FavoriteFragment.this);
            }
            // Every click counts as handled, including ids not matched above.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Host state is restored, the selection cleared and actionMode reset, so the next long
            // press starts a fresh mode.
            if (host != null) {
                host.setActionModeActive(false);
                host.onShowContent();
            }
            getAdapter(FavoriteFragment.this).clearSelection();
            if (getActionMode(FavoriteFragment.this) != null) {
                setActionMode(FavoriteFragment.this, null);
            }
        }
    }

    /**
     * Re-queries from offset 0 with the current sortMode. Both lists are cleared and the adapter
     * notified before the worker starts, so stale rows disappear at once.
     */
    private void reloadFromStart() {
        if(favorites != null) {
            favorites.clear();
        }
        if(pendingItems != null) {
            pendingItems.clear();
        }
        notifyAdapter();
        onItemCountChanged(0);
        AppUtils.clearFavoriteListPosition(getContext());
        offset = 0;
        recyclerView.scrollToPosition(0);
        new Thread(null, loadMoreTask).start();
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private void confirmDeleteAll() {
        Helper.showConfirmDialog(StringIds.confirmMessage,
                0, getContext(), true, false,
                (dialog, id) -> {
                    // A result above -1 is treated as success. Only then are both lists emptied,
                    // the rows removed, the saved position cleared, any selection mode closed and
                    // a ClearFavorites command posted to the host. The row count is read before
                    // clearing so the removal notice covers every old row.
                    long c = getDatabase(FavoriteFragment.this).clearFavorites();
                    if(c > -1) {
                        int size = getFavorites(FavoriteFragment.this).size();
                        if(getFavorites(FavoriteFragment.this) != null) {
                            getFavorites(FavoriteFragment.this).clear();
                        }
                        if(getPendingItems(FavoriteFragment.this) != null) {
                            getPendingItems(FavoriteFragment.this).clear();
                        }
                        getAdapter(FavoriteFragment.this).notifyItemRangeRemoved(0, size);
                        onItemCountChanged(0);
                        AppUtils.clearFavoriteListPosition(getContext());
                        triggerFinishActionMode(FavoriteFragment.this);
                        host.onAttachedTo(new HistoryCommands.ClearFavorites(getPageId()));
                        Helper.showSnackbarWithAction(getView(), StringIds.itemsDeleted, null);
                    }
                });
    }

    private void showExportDialog() {
        if(adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) {
            return;
        }
        // Selected ids are copied in the selection's key order into the export request.
        int len = adapter.getSelectedItems().size();
        int[] arr = new int[len];
        for (int i = 0; i < len; i++) {
            arr[i] = adapter.getSelectedItems().keyAt(i);
        }
        ExportDialog dialog = ExportDialog.create(arr);
        dialog.getLifecycle().addObserver(host);
        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Analytics.log(Analytics.AnalyticsScreen.page_favorite, Analytics.Action.EXPORT_DLG,
                getContext());
    }

    public static void doNothing() {

    }

    /**
     * Gathers ids the same way as showExportDialog and feeds them to the speech player; analytics
     * is logged only when the dialog is created.
     */
    private void playTtsSelected() {
        if(adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) {
            return;
        }
        int len = adapter.getSelectedItems().size();
        int[] arr = new int[len];
        for (int i = 0; i < len; i++) {
            arr[i] = adapter.getSelectedItems().keyAt(i);
        }
        if(len > 0) {
            TtsDialogFragment dialog = TtsDialogFragment.newInstance(arr);
            dialog.getLifecycle().addObserver(host);
            if(getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.log(Analytics.AnalyticsScreen.page_favorite, Analytics.Action.TTS_PLAYER,
                    getContext());
        }
    }

    private void confirmRemoveSelected() {
        Helper.showConfirmDialog(StringIds.confirmMessage,
                0, getContext(), false, false,
                (dialog, id) -> {
                    if(getAdapter(FavoriteFragment.this).getSelectedItems() != null &&
                            getAdapter(FavoriteFragment.this).getSelectedItems().size() > 0) {
                        // removeItem is called with updateSelection false, so the selection is not
                        // changed while its keys are walked by index. Each removed id is then
                        // dropped from favorites with a probe item.
                        for (int i = 0; i < getAdapter(FavoriteFragment.this).getSelectedItems().size(); i++) {
                            int itemId = getAdapter(FavoriteFragment.this).getSelectedItems().keyAt(i);
                            if (removeItem(itemId, false) > 0) {
                                getFavorites(FavoriteFragment.this).remove(new DictItem(itemId));
                            }
                        }
                        // One full refresh after the loop takes the place of per-row notices.
                        getAdapter(FavoriteFragment.this).notifyDataSetChanged();
                        onItemCountChanged(getFavorites(FavoriteFragment.this).size());
                    }
                    // The mode is finished and the snackbar is shown even when nothing was
                    // selected.
                    triggerFinishActionMode(FavoriteFragment.this);
                    Helper.showSnackbarWithAction(getView(), StringIds.itemsDeleted, null);
                });
    }

    private void showBookmarkDialog() {
        if(adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) {
            return;
        }
        int len = adapter.getSelectedItems().size();
        int[] arr = new int[len];
        for (int i = 0; i < len; i++) {
            // Keys are copied in reverse: with three selected keys k0, k1 and k2, arr holds k2,
            // k1, k0.
            arr[i] = adapter.getSelectedItems().keyAt(len - 1 - i);
        }
        AddBookmarkFragment dialog = AddBookmarkFragment.newInstance(arr,
                AddBookmarkFragment.AddMode.ADD_ITEMS);
        dialog.getLifecycle().addObserver(host);
        // When the bookmark dialog is dismissed, the selection is cleared, selection mode ends and
        // a snackbar confirms the bookmark.
        dialog.setCallback(new AddBookmarkFragment.DismissCallback() {
            @Override
            public void onDismiss() {
                if(getAdapter(FavoriteFragment.this) != null) {
                    getAdapter(FavoriteFragment.this).clearSelection();
                }
                triggerFinishActionMode(FavoriteFragment.this);
                Helper.showSnackbarWithAction(getView(), StringIds.itemsBookmarked, null);
            }
        });
        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Static accessors and triggers over the fragment's private state and actions; the loader
     * task, the action-mode callback and the dialog listeners go through them.
     */
    static HistoryAdapter getAdapter(FavoriteFragment fragment) {
        return fragment.adapter;
    }

    static AppDatabaseHelper getDatabase(FavoriteFragment fragment) {
        return fragment.database;
    }

    static List getFavorites(FavoriteFragment fragment) {
        return fragment.favorites;
    }

    static List getPendingItems(FavoriteFragment fragment) {
        return fragment.pendingItems;
    }

    static RecyclerView getRecyclerView(FavoriteFragment fragment) {
        return fragment.recyclerView;
    }

    static Runnable getLoadMoreTask(FavoriteFragment fragment) {
        return fragment.loadMoreTask;
    }

    static boolean hasMore(FavoriteFragment fragment) {
        return fragment.hasMore;
    }

    static ActionMode getActionMode(FavoriteFragment fragment) {
        return fragment.actionMode;
    }

    static int getSortMode(FavoriteFragment fragment) {
        return fragment.sortMode;
    }

    static int getOffset(FavoriteFragment fragment) {
        return fragment.offset;
    }

    static void setAdapter(FavoriteFragment fragment, HistoryAdapter adapter) {
        fragment.adapter = adapter;
    }

    static void setFavorites(FavoriteFragment fragment, List favorites) {
        fragment.favorites = favorites;
    }

    static void setHasMore(FavoriteFragment fragment, boolean hasMore) {
        fragment.hasMore = hasMore;
    }

    static void setActionMode(FavoriteFragment fragment, ActionMode actionMode) {
        fragment.actionMode = actionMode;
    }

    static void setOffset(FavoriteFragment fragment, int offset) {
        fragment.offset = offset;
    }

    static void triggerBookmarkDialog(FavoriteFragment fragment) {
        fragment.showBookmarkDialog();
    }

    static void triggerExportDialog(FavoriteFragment fragment) {
        fragment.showExportDialog();
    }

    static void triggerFinishActionMode(FavoriteFragment fragment) {
        fragment.finishActionMode();
    }

    static void triggerConfirmRemove(FavoriteFragment fragment) {
        fragment.confirmRemoveSelected();
    }

    static void triggerTtsPlayer(FavoriteFragment fragment) {
        fragment.playTtsSelected();
    }
}
