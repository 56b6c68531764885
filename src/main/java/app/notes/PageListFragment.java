/*
 * Displays notes read from AppDatabaseHelper in a RecyclerView, fetching them by offset and filter
 * mode with the offset advancing by 100 per page, and supports multi-select batch actions. The
 * first page is read in a BaseTask started from onCreate, while later pages and reloads run
 * loadPages on plain threads and merge their results into items on the UI thread through
 * appendTask. pageOffset, filterMode, canLoadMore, items and pendingItems are the state these
 * paths share. Options menu items change the filter, clear everything, reset, export or start
 * text-to-speech for all loaded notes. A long click opens a contextual action mode whose
 * ActionModeCallback applies similar actions to the adapter's selection, and NotesAdapter.Listener
 * callbacks keep the list, the empty view and menu item states in step with changes made
 * elsewhere.
 */
package app.notes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import resources.R;

import app.dictionary.BaseMenuFragment;
import app.dictionary.DictItem;
import app.dictionary.HistoryCommands;

import app.bravolor.description.TtsDialogFragment;
import bookmark.AddBookmarkFragment;
import ui.BaseTask;
import analytics.Analytics;
import export.ExportDialog;

public class PageListFragment extends BaseMenuFragment implements NotesAdapter.Listener {

    /**
     * Row offset passed to loadNotes; it starts at 0, grows by 100 for each scroll-triggered page
     * and returns to 0 on reload or reset.
     */
    int pageOffset;
    /**
     * Filter passed to loadNotes: 0 by default, or 1, 2 or 3 depending on which filter menu item
     * was picked.
     */
    int filterMode;
    /**
     * The list handed to NotesAdapter; every structural change in this class is followed by an
     * adapter notification and usually by onItemCountChanged.
     */
    List items;
    /**
     * The page most recently fetched by loadPages; it is written on a worker thread and read by
     * appendTask on the UI thread.
     */
    List pendingItems;
    LinearLayout emptyView;

    /**
     * Gate for the scroll listener: it is cleared when a page load starts and set again only by
     * appendTask after a non-empty page is merged.
     */
    boolean canLoadMore;
    MenuItem defaultFilterItem;
    MenuItem clearItem;
    MenuItem exportItem;
    MenuItem ttsItem;
    ImageView emptyIcon;
    RecyclerView recyclerView;
    NotesAdapter adapter;
    private Runnable loadTask, appendTask;

    AppDatabaseHelper database;
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the setup below run only once; when the visible-tab flag is already set, the
        // tasks, state and initial load are not created again.
        if(isVisibleTab()) {
            return;
        }

        setVisibleTab(true);

        setHasOptionsMenu(true);
        filterMode = 0;
        pageOffset = 0;
        canLoadMore = true;
        database = AppDatabaseHelper.getInstance(getActivity(), null);

        loadTask = () -> loadPages();

        // Merges pendingItems into items on the UI thread; it is a no-op when the page is null or
        // empty, so canLoadMore then stays false.
        appendTask = new Runnable() {
            public void run() {

                if(pendingItems != null && pendingItems.size() > 0) {
                    // Walks backwards so removing an index never shifts an entry that has not been
                    // checked yet; rows already in items are dropped, which keeps overlapping
                    // pages from duplicating a note.
                    for(int i = pendingItems.size() - 1;i >= 0;i--) {
                        if(items.contains(pendingItems.get(i))) {
                            pendingItems.remove(i);
                        }
                    }

                    if(pendingItems.size() > 0) {
                        items.addAll(pendingItems);
                        adapter.notifyDataSetChanged();
                    }

                    onItemCountChanged(items.size());
                    canLoadMore = true;
                }
            }
        };

        // get initial items
        new BaseTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // The varargs params arrive as Object[] and are copied into a String[] so they
                // match loadItems' signature; the single empty string passed to execute is not
                // used by loadItems.
                return loadItems(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object o) {
                finishLoad((String) o);
            }

            protected String loadItems(String... params) {

                // Runs on the background thread and reads the first page using the current
                // pageOffset and filterMode, which are 0 on a fresh start.
                items = database.loadNotes(pageOffset, filterMode, 0);
                return null;
            }

            protected void finishLoad(String result) {
                super.onPostExecute(result);

                if (database != null && database.callback != null) {
                    database.callback.onListLoaded();
                }
                // The adapter is built only once the activity is attached; if onCreateView has not
                // run yet, recyclerView is null and onCreateView attaches the adapter later, so
                // either order of view creation and load completion works.
                if(items != null && getActivity() != null) {
                    adapter = new NotesAdapter(getContext(), PageListFragment.this, items);
                    if(recyclerView != null) {
                        recyclerView.setAdapter(adapter);
                    }

                    onItemCountChanged(items.size());
                }
            }
        }.execute(new String[]{""});
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list view; because the first load may already be done, the existing adapter
        // and item count are applied here as well.
        View v = inflater.inflate(R.layout.fragment_notes, container, false);

        emptyView = (LinearLayout) v.findViewById(R.id.empty_view);
        emptyIcon = (ImageView) v.findViewById(R.id.bm_icon);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView1);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager s = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(s);
        if(adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        if(AppUtils.isEspressoTest()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        // The same LinearLayoutManager set just above, captured so the scroll listener can read
        // item count and last visible position.
        LinearLayoutManager scrollManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int iTotalItemCount = scrollManager.getItemCount();
                int iLastVisibleItem = scrollManager.findLastVisibleItemPosition();

                // load the next page of 100 items once fewer than 100 remain below the last visible one
                if(canLoadMore && iTotalItemCount - iLastVisibleItem < 100) {
                    // For example, with 100 rows loaded and row 5 as the last visible one, 100 - 5
                    // = 95 is below 100, so the offset moves from 0 to 100 and the next page is
                    // fetched.
                    pageOffset += 100;
                    new Thread(null, loadTask).start();
                    // Clearing the flag keeps the many onScrolled calls that follow from starting
                    // more threads before appendTask has merged this page.
                    canLoadMore = false;
                }
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        emptyIcon.setColorFilter(AppUtils.getPrimaryColor(getActivity()));
        onItemCountChanged(items != null? items.size() : 0);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(@androidx.annotation.NonNull Menu menu, @androidx.annotation.NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.notes_menu, menu);
        // These menu items are kept so onItemCountChanged can enable or disable them and
        // resetAndReload can re-check the default filter.
        defaultFilterItem = menu.findItem(R.id.action_filter_5);
        clearItem = menu.findItem(R.id.action_remove_all7);
        exportItem = menu.findItem(R.id.atc_action_export);
        ttsItem = menu.findItem(R.id.atc_action_play);

        // Called after the finds above, so onItemCountChanged only touches these items once they
        // exist; until then its null checks skip them.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open contextual bar so it does not outlive the fragment.
        finishActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Filter items form one checkable group: the picked item is checked, mapped to a
        // filterMode value (any other id in the group means 0), and the list is reloaded from
        // offset 0.
        if(item.getGroupId() == R.id.action_group_filter_7) {
            item.setChecked(true);
            if(item.getItemId() == R.id.action_file1) {
                filterMode = 1;
            } else if(item.getItemId() == R.id.action_file3) {
                filterMode = 3;
            } else if(item.getItemId() == R.id.action_file2) {
                filterMode = 2;
            } else {
                filterMode = 0;
            }
            reloadList();
        } else if(item.getItemId() == R.id.action_remove_all7) {
            confirmClearAll();
        } else if(item.getItemId() == R.id.action_filter_reset) {
            resetAndReload();
        } else if(item.getItemId() == R.id.atc_action_export) {
            exportAllItems();
        } else if(item.getItemId() == R.id.atc_action_play) {
            playTtsForAllItems();
        }

        // Every branch falls through to the superclass so it can handle ids not matched here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then deletes each selected note in the database and removes it from
     * items only when that delete succeeded.
     */
    private void deleteSelected() {

        Helper.showConfirmDialog(R.string.app_action_delete, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(adapter.getSelectedNotes() != null && adapter.getSelectedNotes().size() > 0) {
                    for(int i = 0;i < adapter.getSelectedNotes().size();i++) {
                        NotesAdapter.Selection selected = (NotesAdapter.Selection) adapter.getSelectedNotes().get(i);
                        // forceRefresh is false here so deleteNote does not remove entries from
                        // the selection list while this loop is indexing through it.
                        if(deleteNote(selected.note, false)) {
                            items.remove(selected.note);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                finishActionMode();
                Helper.showSnackbarWithAction(getView(), R.string.notif_alldeleted, null);
            }
        });
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    private void updateCount() {
        onItemCountChanged(items.size());
    }

    /**
     * Runs on a plain worker thread started from the scroll listener or a reload; only the
     * database read happens here, and list changes, adapter notifications and count updates are
     * posted back with runOnUiThread.
     */
    private void loadPages() {
        // The result of loadNotes replaces this list outright, so pendingItems may end up null;
        // the UI-thread block checks for that.
        pendingItems = new ArrayList();
        pendingItems = database.loadNotes(pageOffset, filterMode, 0);

        // If the fragment has been detached while the query ran, the fetched page is discarded.
        if(getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if(pendingItems != null && pendingItems.size() > 0) {
                // appendTask drops rows already listed, appends the rest and sets canLoadMore
                // again; an empty or null page leaves canLoadMore false, so scrolling to the end
                // of the data stops further loads until a reload path sets it again.
                appendTask.run();
            } else if(items != null && adapter != null) {
                // An empty page still refreshes the adapter and the count, which matters after
                // reloadList or resetAndReload have emptied items.
                notifyAdapterChanged();
                updateCount();
            }
        });
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.app_page_note_title);
    }

    @Override
    public int getPageId() {
        // Page id reported to host with history commands and range selections so they can be tied
        // to this page.
        return 8;
    }

    /**
     * Toggles the row, opens the contextual bar on the first selected row and finishes it when the
     * selection becomes empty; the bar's title shows the selection count.
     */
    @Override
    public void onItemLongClick(NotesAdapter.Selection item) {
        adapter.toggleSelection(item);

        boolean hasSelection = adapter.getSelectedCount() > 0;
        if(hasSelection && actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if(!hasSelection && actionMode != null) {
            actionMode.finish();
        }
        if(actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    @Override
    public boolean deleteNote(Note note, boolean forceRefresh) {

        boolean result = database.deleteNote2(note.getId());
        if(result) {
            if(forceRefresh && actionMode != null && adapter.getSelectedNotes().size() > 0) {
                // A Selection built from the id with a null note serves as a lookup key; indexOf
                // finds the match through Selection.equals.
                NotesAdapter.Selection selected = new NotesAdapter.Selection(note.getId(), null);
                int iPos = adapter.getSelectedNotes().indexOf(selected);
                if(iPos > -1) {
                    adapter.getSelectedNotes().remove(iPos);
                    updateActionModeTitle();
                }
            }
            // Each successful delete is reported to host as a DeleteNote history command together
            // with this page's id.
            host.onAttachedTo(new HistoryCommands.DeleteNote(getPageId(), note));
            Analytics.log(Analytics.AnalyticsScreen.PAGE_NOTE, Analytics.Action.DELETE, getContext());
        }
        return result;
    }

    @Override
    public void onItemClick(int selectedItem) {

        // Ignores positions outside the current list, for example one reported after the list was
        // cleared.
        if(selectedItem < items.size() && selectedItem >= 0) {
            Note n = (Note) items.get(selectedItem);
            if(n != null) {
                host.onRangeSelected(n.tag.id, getPageId());
            }
        }
    }

    /**
     * Empties both the shown list and the pending page, so a merge that has not yet run finds
     * nothing to append.
     */
    @Override
    public void onNotesCleared() {

        if(items != null && adapter != null) {
            if(pendingItems != null) {
                pendingItems.clear();
            }
            items.clear();
            adapter.notifyDataSetChanged();
            onItemCountChanged(items.size());
        }
    }

    @Override
    public void onDeleteItem(int id) {
        if(items != null && adapter != null) {
            // Only the first note whose tag id matches is removed; returning straight after the
            // removal means the iterator is never advanced over the modified list.
            Iterator iterator = items.iterator();
            while(iterator.hasNext()) {
                Note note = (Note) iterator.next();
                if(note.tag.id == id) {
                    items.remove(note);
                    adapter.notifyDataSetChanged();
                    onItemCountChanged(items.size());
                    return;
                }
            }
        }
    }

    @Override
    public void onDeleteNote(Note note) {
        if(note != null && items != null && adapter != null) {
            // Lookup goes through Note.equals; a note not in the loaded pages is ignored.
            int index = items.indexOf(note);
            if(index > -1) {
                items.remove(index);
                adapter.notifyDataSetChanged();
                onItemCountChanged(items.size());
            }
        }
    }

    /**
     * Check changes only count while the contextual bar is open, where they toggle the selection
     * exactly as a long click would.
     */
    @Override
    public void onCheckChanged(NotesAdapter.Selection item) {
        if(actionMode != null) {
            onItemLongClick(item);
        }
    }

    private void confirmClearAll() {

        Helper.showConfirmDialog(R.string.app_action_delete, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // A result above -1 is treated as success; otherwise nothing in the list is
                // touched.
                if(database.clearNotes() > -1L) {
                    // The count is taken before clearing so the adapter is told how many rows
                    // vanished, e.g. 250 loaded rows give notifyItemRangeRemoved(0, 250).
                    int count = items != null ? items.size() : 0;
                    if(items != null) {
                        items.clear();
                    }

                    if(pendingItems != null) {
                        pendingItems.clear();
                    }
                    if(adapter != null) {
                        adapter.notifyItemRangeRemoved(0, count);
                    }
                    onItemCountChanged(0);

                    finishActionMode();
                    // The clear is reported to host as a ClearCommand for this page.
                    host.onAttachedTo(new HistoryCommands.ClearCommand(getPageId()));
                    Helper.showSnackbarWithAction(getView(), R.string.notif_alldeleted, null);
                }
            }
        });
    }

    /**
     * Collects the tag ids of the notes loaded so far, not of every note in the database, and
     * opens ExportDialog with them.
     */
    private void exportAllItems() {

        if(items != null && items.size() != 0) {
            int[] itemIds = new int[items.size()];
            for(int i = 0;i < items.size();i++) {
                itemIds[i] = ((Note) items.get(i)).tag.id;
            }

            ExportDialog fragment = ExportDialog.create(itemIds);
            // host observes the dialog's lifecycle so it can react while the dialog is shown.
            fragment.getLifecycle().addObserver(host);
            if(getActivity() != null && !getActivity().isFinishing()) {
                // Showing is attempted only while the activity is alive, and any exception from
                // show is sent to Crashlytics instead of ending the app.
                try {
                    fragment.show(getFragmentManager(), "export_dialog");
                } catch(Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            // The export event is logged whenever the list is non-empty, even if the dialog could
            // not be shown.
            Analytics.log(Analytics.AnalyticsScreen.PAGE_NOTE, Analytics.Action.EXPORT_DLG, getContext());
        }
    }

    /**
     * Same flow as exportAllItems, but the ids come from the adapter's current selection.
     */
    private void exportSelectedItems() {

        if(adapter.getSelectedNotes() != null && adapter.getSelectedNotes().size() != 0) {
            int[] itemIds = new int[adapter.getSelectedNotes().size()];
            for(int i = 0;i < adapter.getSelectedNotes().size();i++) {
                itemIds[i] = ((NotesAdapter.Selection) adapter.getSelectedNotes().get(i)).note.tag.id;
            }

            ExportDialog fragment = ExportDialog.create(itemIds);
            fragment.getLifecycle().addObserver(host);
            if(getActivity() != null && !getActivity().isFinishing()) {
                try {
                    fragment.show(getFragmentManager(), "export_dialog");
                } catch(Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            Analytics.log(Analytics.AnalyticsScreen.PAGE_NOTE, Analytics.Action.EXPORT_DLG, getContext());
        }
    }

    public static void doNothing() {
    }

    /**
     * Opens TtsDialogFragment with the tag ids of all loaded notes; it does nothing when the list
     * is empty.
     */
    private void playTtsForAllItems() {

        if(items != null && items.size() != 0) {
            int[] ids = new int[items.size()];
            for(int i = 0;i < items.size();i++) {
                ids[i] = ((Note) items.get(i)).tag.id;
            }

            TtsDialogFragment fragment = TtsDialogFragment.newInstance(ids);
            fragment.getLifecycle().addObserver(host);
            if(getActivity() != null && !getActivity().isFinishing()) {
                try {
                    fragment.show(getFragmentManager(), "tts_dialog");
                } catch(Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            Analytics.log(Analytics.AnalyticsScreen.PAGE_NOTE, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    /**
     * Opens TtsDialogFragment for the selected notes only; an empty or null selection returns
     * before anything is built.
     */
    private void playTtsSelected() {
        if(adapter.getSelectedNotes() == null || adapter.getSelectedNotes().size() == 0) {
            return;
        }

        int[] ids = new int[adapter.getSelectedNotes().size()];
        for(int i = 0;i < adapter.getSelectedNotes().size();i++) {
            ids[i] = ((NotesAdapter.Selection) adapter.getSelectedNotes().get(i)).note.tag.id;
        }

        if(ids.length > 0) {
            TtsDialogFragment fragment = TtsDialogFragment.newInstance(ids);
            fragment.getLifecycle().addObserver(host);
            if(getActivity() != null && !getActivity().isFinishing()) {
                try {
                    fragment.show(getFragmentManager(), "tts_dialog");
                } catch(Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            Analytics.log(Analytics.AnalyticsScreen.PAGE_NOTE, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    /**
     * Nulling the field after finish lets the next long click start a new action mode.
     */
    private void finishActionMode() {
        if(actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private void addSelectedToBookmarks() {

        if(adapter.getSelectedNotes() == null || adapter.getSelectedNotes().size() == 0) {
            return;
        }
        // The selection is read from its end while ids fills from index 0, so ids holds the
        // selection in reverse; a selection [A, B, C] yields ids [C, B, A].
        int[] ids = new int[adapter.getSelectedNotes().size()];
        int jj = 0;
        for(int i = adapter.getSelectedNotes().size() - 1;i >= 0;i--) {
            NotesAdapter.Selection selection = (NotesAdapter.Selection) adapter.getSelectedNotes().get(i);
            ids[jj++] = selection.note.tag.id;
        }

        AddBookmarkFragment frag = AddBookmarkFragment.newInstance(ids, AddBookmarkFragment.AddMode.ADD_ITEMS);
        frag.getLifecycle().addObserver(host);
        // When the bookmark dialog closes, the selection and contextual bar are cleared and a
        // confirmation snackbar appears.
        frag.setCallback(new AddBookmarkFragment.DismissCallback() {
            @Override
            public void onDismiss() {
                if(adapter != null) {
                    adapter.clearSelection();
                }
                finishActionMode();
                Helper.showSnackbarWithAction(getView(), R.string.notif_bmadded, null);
            }
        });

        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                frag.show(getFragmentManager(), "bookmark_dialog");
            } catch(Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Marks each selected note that has a tag as a favorite in the database; only when
     * toggleFavorite returns ACTION_INIT is the in-memory flag set and a BookmarkCommand sent to
     * host.
     */
    private void addSelectedToFavorites() {

        if(adapter.getSelectedNotes() == null || adapter.getSelectedNotes().size() <= 0) {
            return;
        }

        for(int i = adapter.getSelectedNotes().size() - 1;i >= 0;i--) {
            NotesAdapter.Selection selection = (NotesAdapter.Selection) adapter.getSelectedNotes().get(i);
            if(selection.note.tag != null) {
                int res = database.toggleFavorite(selection.note.tag.id, true);
                if(res == AppDatabaseHelper.ACTION_INIT) {
                    selection.note.tag.favorite = 1;
                    host.onAttachedTo(new HistoryCommands.BookmarkCommand(getPageId(), selection.note.tag));
                }
            }
        }

        // Reached only from the contextual bar, so actionMode is open here; finishing it also
        // clears the adapter's selection through onDestroyActionMode.
        actionMode.finish();
        adapter.notifyDataSetChanged();
        Helper.showSnackbarWithAction(getView(), R.string.notif_bmadded, null);
    }

    @Override
    public void onUpdateItem(DictItem item) {
        if(item != null && items != null && adapter != null) {
            for(int i = 0;i < items.size();i++) {
                Note note = (Note) items.get(i);
                if(note.tag.id == item.id) {
                    note.tag.isEdited = true;
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onUpdateNote(Note item) {

        if(item != null && items != null && adapter != null) {
            if(items.contains(item)) {
                items.remove(item);
                items.add(0, item);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebinds every row after the adapter refreshes its text appearance; it is a no-op before the
     * first load has built the adapter.
     */
    @Override
    public void onReset() {
        if(adapter == null) {
            return;
        }
        adapter.refreshTextAppearance();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRestoreItem(DictItem item) {
        if(item != null && items != null && adapter != null) {
            for(int i = 0;i < items.size();i++) {
                Note n = (Note) items.get(i);
                if(n.tag.id == item.id) {
                    n.tag.isEdited = false;
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onAddNote(Note ts) {
        if(ts != null && items != null && adapter != null) {
            items.add(0, ts);
            adapter.notifyDataSetChanged();
            onItemCountChanged(items.size());
        }
    }

    @Override
    public void onEditItem(DictItem item) {
        if(item != null && items != null && adapter != null) {
            for(int i = 0;i < items.size();i++) {
                Note n = (Note) items.get(i);
                if(n.tag.id == item.id) {
                    n.tag.isEdited = true;
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Restarts paging from offset 0 with the current filterMode; canLoadMore is set again by
     * appendTask once the new first page is merged.
     */
    private void reloadList() {
        if(items != null) {
            items.clear();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if(pendingItems != null) {
            pendingItems.clear();
        }
        pageOffset = 0;
        // Scrolls to the top so the scroll listener does not see an old position against the now
        // empty list.
        recyclerView.scrollToPosition(0);
        new Thread(null, loadTask).start();
    }

    /**
     * Like reloadList, but also returns to filter 0 and re-checks its menu item; defaultFilterItem
     * is set in onCreateOptionsMenu, which has run before this menu action can be chosen.
     */
    private void resetAndReload() {
        if(items != null) {
            items.clear();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if(pendingItems != null) {
            pendingItems.clear();
        }
        defaultFilterItem.setChecked(true);
        recyclerView.scrollToPosition(0);
        pageOffset = 0;
        filterMode = 0;
        new Thread(null, loadTask).start();
    }

    private void updateActionModeTitle() {
        // Keeps the contextual bar title equal to the selection count and finishes the bar once
        // the selection is empty.
        boolean hasSelection = adapter.getSelectedCount() > 0;

        if(hasSelection && actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        } else if(!hasSelection && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Can be called before the view or the menu exist, hence the null checks; with a count of 0
     * the empty view shows and clear, export and play are disabled.
     */
    @Override
    public void onItemCountChanged(int count) {
        if(emptyView != null) {
            // INVISIBLE rather than GONE keeps the empty view's space in the layout while rows are
            // shown.
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if(clearItem != null) {
            clearItem.setEnabled(count != 0);
        }
        if(exportItem != null) {
            exportItem.setEnabled(count != 0);
        }
        if(ttsItem != null) {
            ttsItem.setEnabled(count != 0);
        }
    }

    /**
     * Drives the contextual bar: it builds its menu, tells host when the bar opens or closes, and
     * routes its items to the batch methods.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Items whose feature is unsupported, or whose page AppUtils reports as not visible,
            // are hidden from the menu.
            mode.getMenuInflater().inflate(R.menu.bookmark_menu_cab, menu);
            if(!AppUtils.isTtsSupported(getActivity())) {
                menu.findItem(R.id.atc_action_play2).setVisible(false);
            }

            if(!AppUtils.isPageVisible(getContext(), 3)) {
                menu.findItem(R.id.atc_action_read).setVisible(false);
            }

            if(!AppUtils.isPageVisible(getContext(), 5)) {
                menu.findItem(R.id.atc_action_add).setVisible(false);
            }

            if(!AppUtils.isExportSupported(getActivity())) {
                menu.findItem(R.id.atc_action_export1).setVisible(false);
            }

            // host is told the mode is active and asked to show its content, mirrored in
            // onDestroyActionMode.
            host.setActionModeActive(true);
            host.onShowContent();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if(host != null) {
                host.setActionModeActive(false);
                host.onShowContent();
            }

            // Ending the mode, whether by the user or by finish(), always drops the selection and
            // the actionMode reference.
            adapter.clearSelection();
            if(actionMode != null) {
                actionMode = null;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells ActionMode the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every click is reported as handled by returning true, including ids not matched
            // below.
            int itemId = item.getItemId();
            if(itemId == R.id.atc_action_add) {
                addSelectedToBookmarks();

            } else if(itemId == R.id.atc_action_remove) {
                deleteSelected();

            } else if(itemId == R.id.atc_action_export1) {
                exportSelectedItems();

            } else if(itemId == R.id.atc_action_play2) {
                playTtsSelected();

            } else if(itemId == R.id.atc_action_read) {
                addSelectedToFavorites();
            }

            return true;
        }
    }
}
