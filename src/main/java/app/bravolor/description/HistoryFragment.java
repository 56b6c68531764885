/*
 * Shows the user's lookup history as a paged, selectable list. The first page is loaded by a
 * BaseTask in onCreate. Later pages are fetched on a plain Thread when scrolling nears the end,
 * then merged on the main thread by updateTask. The items list feeds the adapter, the paging code
 * and the listener callbacks, which change entries in place and then notify the adapter. The
 * options menu filters, reloads, deletes by age, turns history recording on or off and opens
 * training or quiz setup. A long press starts an action mode whose actions work on the adapter's
 * selection of entry ids.
 */
package app.bravolor.description;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.screen.training.Set;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import bookmark.AddBookmarkFragment;
import app.dictionary.BaseMenuFragment;
import app.dictionary.DictItem;
import app.dictionary.HistoryAdapter;
import app.dictionary.HistoryCommands;
import app.dictionary.PageRef;
import export.ExportDialog;
import app.notes.Note;
import app.quiz.review.TrainingSetupDialog;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;
import ui.BaseTask;

/**
 * Receives row and data-change callbacks through HistoryAdapter.Listener; each callback finds its
 * entry in items by equality, changes it and notifies the adapter for that position.
 */
public class HistoryFragment extends BaseMenuFragment implements
        HistoryAdapter.Listener
{
    private static Fragment instance;

    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * Backing list for the adapter and the paging code; it is passed to the HistoryAdapter
     * constructor and is null until the first load finishes, which is why most callbacks check it
     * before use.
     */
    private List items;
    /**
     * Latest page handed from loadTask to updateTask; updateTask strips duplicates from it in
     * place before appending, and reload clears it.
     */
    private List newItems;
    private HistoryAdapter adapter;
    /**
     * Row offset passed to getHistory; the scroll listener raises it by 100 before each extra
     * load, and reload and reloadSorted reset it to 0.
     */
    private int offset;
    /**
     * Filter code passed to getHistory: 0 by default and 1 to 5 from the sort group; reload resets
     * it to 0, while reloadSorted keeps it.
     */
    private int filterType;

    private AppDatabaseHelper repository;

    /**
     * Lets only one scroll load run at a time: it is cleared when a load thread starts and set
     * again by updateTask only when the page held rows. A null or empty page leaves it false, so
     * paging stops until a later load returns rows.
     */
    private boolean canLoadMore;
    private Runnable updateTask;
    private Runnable loadTask;

    /**
     * Non-null only while the selection action mode is showing; onDestroyActionMode and
     * dismissActionMode set it back to null.
     */
    private ActionMode actionMode;

    /**
     * Switch in the toolbar action view; only its listener calls enableHistory or disableHistory.
     */
    private SwitchCompat menuSwitch;
    /**
     * Switch on the bar shown while history is off; it only forwards its state to menuSwitch, so
     * the setting is written in one place.
     */
    private SwitchCompat disabledBarSwitch;
    private View disabledBar;

    /**
     * These items are kept so that enableHistory, disableHistory and updateEmptyState can enable
     * or disable them; allItem is re-checked by reload.
     */
    private MenuItem deleteMenuItem;
    private MenuItem refreshItem;
    private MenuItem clearItem;
    private MenuItem allItem;

    @Override
    public String getActionBarTitle()
    {
        return getString(StringIds.historyTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the tab flag is already set, setup stops here and repository, both runnables and
        // items stay null for this instance; otherwise the flag is set and setup goes on.
        if(isVisibleTab()) return;
        setVisibleTab(true);

        setHasOptionsMenu(true);

        // Paging starts from the default filter at offset 0, with scroll loading allowed.
        filterType = 0;
        offset = 0;
        canLoadMore = true;

        repository = AppDatabaseHelper.getInstance(getActivity(), null);

        // Runs on a plain Thread started from the scroll listener or reload. Only the query runs
        // off the UI thread; the page is posted to the main thread, where updateTask changes the
        // list, notifies the adapter and updates the empty state.
        loadTask = new Runnable() {
            @Override
            public void run()
            {
                // The query runs on the worker thread; the final local holds this exact page, so
                // the posted lambda hands off only this result.
                final List page = repository.getHistory(filterType, offset);

                // Posting to the main looper keeps every write to newItems and items, and every
                // adapter call, on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    newItems = page;
                    updateTask.run();
                });
            }
        };

        // Drops rows already listed from the page in newItems and appends the rest; it touches the
        // adapter directly, so it must run on the UI thread.
        updateTask = new Runnable() {
            @Override
            public void run()
            {
                // A null or empty page appends nothing and leaves canLoadMore false, so the end of
                // the data stops paging.
                if(newItems != null && newItems.size() > 0)
                {
                    //Remove duplicated items from the new list
                    for(int i = newItems.size()-1; i >= 0; i--)
                    {
                        // contains relies on the elements' equals. The loop runs backwards so a
                        // removal does not shift indexes not yet visited. Example: the page is
                        // [A,B,C] and B is already listed. At i=2, C is kept; at i=1, B is
                        // removed; at i=0, A is kept. Then [A,C] is appended.
                        if(items.contains(newItems.get(i)))
                        {
                            newItems.remove(i);
                        }
                    }
                    if(newItems.size() > 0)
                    {
                        items.addAll(newItems);
                        adapter.notifyDataSetChanged();
                    }
                    // This is set even when every row was a duplicate, so the next scroll can
                    // still ask for the following offset.
                    canLoadMore = true;
                }

                // Runs after every load, including an empty one, so the empty view and the delete
                // item follow the current list size.
                updateEmptyState(items.size());
            }
        };

        // BaseTask is driven through doInBackground and onPostExecute: the first copies the Object
        // varargs into a String array for loadItems, and the second casts the result for
        // applyResult. The string argument is not read.
        new BaseTask()
        {
            protected void applyResult(String result)
            {
                super.onPostExecute(result);

                // The helper's callback, if set, is told about the load before the adapter is
                // built.
                if(repository != null && repository.callback != null)
                {
                    repository.callback.onListLoaded();
                }

                // The adapter is built only while the fragment still has a context. If the view
                // already exists it is attached here; otherwise onCreateView attaches it through
                // its adapter check.
                if(items != null && getContext() != null)
                {
                    adapter = new HistoryAdapter(getContext(),
                            HistoryFragment.this, items);
                    if(recyclerView != null)
                    {
                        recyclerView.setAdapter(adapter);
                    }
                    updateEmptyState(items.size());
                }
            }

            protected String loadItems(String... params)
            {
                //Load the first page of the history in the background
                try
                {
                    // First page, read with the values set above: filter 0 at offset 0.
                    items = repository.getHistory(filterType, offset);
                }
                catch (Exception e)
                {
                    // Any failure in the query leaves an empty list, so applyResult still builds
                    // an adapter and shows the empty state.
                    items = new ArrayList();
                }
                return null;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return loadItems(java.util.Arrays.copyOf(objects, objects.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object object) {
                applyResult((String) object);
            }
        }.execute(new String[]{""});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuRes.history, menu);

        allItem = menu.findItem(IdRes.historySortDefault);

        MenuItem menuItem = menu.findItem(IdRes.historySwitchItem);
        View menuView = menuItem.getActionView();
        menuSwitch = menuView.findViewById(IdRes.historySwitch);

        refreshItem = menu.findItem(IdRes.historyRefresh);
        clearItem = menu.findItem(IdRes.historyClear);
        deleteMenuItem = menu.findItem(IdRes.historyDelete);

        menuItem = menu.findItem(IdRes.historyTraining);
        // Training and quiz entries are shown only when AppUtils.isPageVisible allows the given
        // page numbers.
        menuItem.setVisible(AppUtils.isPageVisible(getContext(),
                10));

        menuItem = menu.findItem(IdRes.historyQuiz);
        menuItem.setVisible(AppUtils.isPageVisible(getContext(),
                12));

        // Refresh, clear and delete follow the stored history setting each time the menu is built.
        if(!AppUtils.isHistoryEnabled(getActivity()))
        {
            refreshItem.setEnabled(false);
            clearItem.setEnabled(false);
            deleteMenuItem.setEnabled(false);
        }
        else
        {
            refreshItem.setEnabled(true);
            clearItem.setEnabled(true);
            deleteMenuItem.setEnabled(true);
        }

        // The listener is detached before setChecked so restoring the saved state does not run
        // disableHistory/enableHistory and write the preference again.
        menuSwitch.setOnCheckedChangeListener(null);
        menuSwitch.setChecked(AppUtils.isHistoryEnabled(getActivity()));
        // Only this listener acts on the setting. Turning it on enables the items, hides the bar
        // and reloads; turning it off disables the items and shows the bar. The bar switch changes
        // it only through setChecked.
        menuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(b)
                {
                    enableHistory();
                }
                else
                {
                    disableHistory();
                }
            }
        });

        // The base class gets the menu after the history items are set up.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutRes.fragmentHistory, container,
                false);

        recyclerView = view.findViewById(IdRes.historyList);
        emptyView = view.findViewById(IdRes.historyEmpty);
        disabledBar = view.findViewById(IdRes.historyDisabledBar);
        disabledBarSwitch = view.findViewById(IdRes.historyDisabledSwitch);

        ImageView imgView = view.findViewById(IdRes.historyEmptyIcon);
        // The empty-state icon is tinted with the app's primary color.
        imgView.setColorFilter(AppUtils.getPrimaryColor(getActivity()));

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        // The first load may finish before the view exists; in that case the adapter was built
        // without a RecyclerView and is attached here.
        if(adapter != null)
        {
            recyclerView.setAdapter(adapter);
        }

        // Scroll bars are turned off under Espresso tests.
        if(AppUtils.isEspressoTest())
        {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        // Same LinearLayoutManager set above, kept as a final local so the scroll listener can
        // read counts and positions.
        final LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int mScrollState) {
                super.onScrollStateChanged(recyclerView, mScrollState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Example: 150 rows with the last visible at 60 gives 90, which is under 100, so a
                // load starts. With fewer than 100 rows in all, any scroll meets the test while
                // canLoadMore is true.
                int size = layout.getItemCount();
                int lastVisibleItem = layout.findLastVisibleItemPosition();

                //Load the next page when the end of the list comes near
                if (canLoadMore && (size - lastVisibleItem) < 100) {
                    // The offset rises before the thread starts, so after the initial page at 0
                    // the first scroll load asks for offset 100.
                    offset += 100;
                    final Thread t = new Thread(null,
                            loadTask);
                    t.start();
                    // This runs on the UI thread, and updateTask is posted there too, so the flag
                    // is always cleared before the page can be merged.
                    canLoadMore = false;
                }
            }
        });

        // items is still null while the first load runs; that counts as zero rows and shows the
        // empty view.
        updateEmptyState(items == null ? 0 : items.size());

        //Show the bar with the switch while the history is disabled
        if(!AppUtils.isHistoryEnabled(getActivity()))
        {
            // The listener is removed before the switch is unchecked, so this setChecked does not
            // push a value into menuSwitch.
            disabledBarSwitch.setOnCheckedChangeListener(null);
            disabledBarSwitch.setChecked(false);
            disabledBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    if(menuSwitch != null)
                    {
                        menuSwitch.setChecked(b);
                    }
                }
            });
            // The bar is only made visible here when history is off at view creation;
            // enableHistory hides it again.
            disabledBar.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A selection action mode still open is finished when the fragment is destroyed.
        dismissActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items in the sort group are checked, set filterType and reload from offset 0 through
        // reloadSorted, which keeps the chosen filter. Any item not matched below, including the
        // default entry, maps to 0.
        if(item.getGroupId() == IdRes.historySortGroup)
        {
            item.setChecked(true);
            if(item.getItemId() == IdRes.historySortOrder1)
            {
                filterType = 1;
            }
            else if(item.getItemId() == IdRes.historySortOrder5)
            {
                filterType = 5;
            }
            else if(item.getItemId() == IdRes.historySortOrder4)
            {
                filterType = 4;
            }
            else if(item.getItemId() == IdRes.historySortOrder3)
            {
                filterType = 3;
            }
            else if(item.getItemId() == IdRes.historySortOrder2)
            {
                filterType = 2;
            }
            else
            {
                filterType = 0;
            }
            reloadSorted();
        }
        else if(item.getItemId() == IdRes.historyRefresh)
        {
            reload();
        }
        else if(item.getItemId() == IdRes.historyDeleteHour)
        {
            deleteOlderThan(TimeRange.HOUR);
        }
        else if(item.getItemId() == IdRes.historyDeleteDay)
        {
            deleteOlderThan(TimeRange.DAY);
        }
        else if(item.getItemId() == IdRes.historyDeleteWeek)
        {
            deleteOlderThan(TimeRange.WEEK);
        }
        else if(item.getItemId() == IdRes.historyDeleteMonth)
        {
            deleteOlderThan(TimeRange.MONTH);
        }
        else if(item.getItemId() == IdRes.historyDeleteAll)
        {
            deleteOlderThan(TimeRange.ALL);
        }
        else if(item.getItemId() == IdRes.historyTraining)
        {
            showTrainingDialog();
        }
        else if(item.getItemId() == IdRes.historyQuiz)
        {
            showQuizDialog();
        }
        // Every selection, handled or not, is also passed to the base class, and its return value
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getPageId()
    {
        // Page id handed to host.onRangeSelected and to the bookmark command.
        return 2;
    }

    @Override
    public void onDeleteNote(Note note) {
        // A probe DictItem is built from the note's book id; indexOf finds the listed entry only
        // if DictItem equality matches on that id, and only the first match is changed.
        if(note == null || items == null || adapter == null) return;

        //Clear the note flag of the matching item
        DictItem item = new DictItem(note.getBookId());
        int idx = items.indexOf(item);
        if(idx > -1)
        {
            ((DictItem) items.get(idx)).hasNote = false;
            adapter.notifyItemChanged(idx);
        }
    }

    @Override
    public void onNotesCleared()
    {
        // Only rows whose flag was set are redrawn, one change notice per row.
        if(items == null || adapter == null) return;

        //Clear the note flag of every item
        for(int i = 0; i < items.size(); i++)
        {
            DictItem item = ((DictItem) items.get(i));
            if(item.hasNote)
            {
                item.hasNote = false;
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onRestoreItem(DictItem item) {
        if(item == null || items == null || adapter == null) return;

        // indexOf matches by the item's equals; the listed entry, not the argument, gets its
        // edited flag cleared.
        int idx = items.indexOf(item);
        if(idx > -1)
        {
            ((DictItem) items.get(idx)).isEdited = false;
            adapter.notifyItemChanged(idx);
        }
    }

    @Override
    public void onUpdateItem(DictItem item) {
        if(item == null || items == null || adapter == null) return;

        // Same lookup as onRestoreItem, but the edited flag is set.
        int idx = items.indexOf(item);
        if(idx > -1)
        {
            ((DictItem) items.get(idx)).isEdited = true;
            adapter.notifyItemChanged(idx);
        }
    }

    @Override
    public void onAddNote(Note note) {
        if(note == null || items == null || adapter == null) return;

        //Set the note flag of the matching item
        DictItem item = new DictItem(note.getBookId());
        int idx = items.indexOf(item);
        if(idx > -1)
        {
            ((DictItem) items.get(idx)).hasNote = true;
            adapter.notifyItemChanged(idx);
        }
    }

    @Override
    public void onHistoryRecorded(PageRef context) {
        // Example: the list is [X,Y,Z] and Y is recorded again. Y's count goes up by one, it takes
        // the new timestamp and moves to index 0, giving [Y,X,Z]. An unlisted entry is inserted at
        // index 0.
        if(adapter == null || items == null || context == null) return;

        //Detect if this item exists in the list
        int idx = items.indexOf(context);
        if(idx > -1)
        {
            PageRef ref = ((PageRef) items.get(idx));
            ref.count++;
            ref.timestamp = context.timestamp;
            //Move to the top of the list
            items.remove(idx);
            items.add(0, ref);
        }
        else
        {
            items.add(0, context);
        }
        // A full refresh is used because a move or insert at the top shifts every position.
        adapter.notifyDataSetChanged();
        updateEmptyState(items.size());
    }

    @Override
    public void onItemOpened(int position)
    {
        // Position is bounds-checked against items before the entry's id and this page's id go to
        // the host.
        if(items != null && position < items.size() && position >= 0 && items.get(position) != null)
        {
            host.onRangeSelected(((DictItem) items.get(position)).id,
                    getPageId());
        }
    }

    @Override
    public void onEditItem(DictItem dictItem) {
        if(dictItem == null || items == null || adapter == null) return;

        int idx = items.indexOf(dictItem);
        if(idx > -1)
        {
            ((DictItem) items.get(idx)).isEdited = true;
            adapter.notifyItemChanged(idx);
        }
    }

    @Override
    public void onReset()
    {
        if(adapter == null) return;
        // Text style is refreshed before all rows are rebound.
        adapter.refreshTextStyle();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectionClick(HistoryAdapter.Selection selection)
    {
        // Clicks only toggle selection while the action mode is open; otherwise they are ignored
        // here.
        if(actionMode != null)
        {
            onItemLongPressed(selection);
        }
    }

    @Override
    public void onDeleteItem(int item)
    {
        if(adapter == null || items == null) return;
        // A probe DictItem with just the id is used; indexOf finds the entry only if equality
        // matches on id.
        DictItem dictItem = new DictItem();
        dictItem.id = item;
        int idx = items.indexOf(dictItem);
        if(idx > -1)
        {
            items.remove(idx);
            // Only the removed row is announced, so the other rows keep their views.
            adapter.notifyItemRemoved(idx);
            updateEmptyState(items.size());
        }
    }

    /**
     * Clears the shown list after the stored history is cleared; the empty state is forced to zero
     * even when items or the adapter are null.
     */
    @Override
    public void onHistoryCleared()
    {
        // The list, adapter and empty state are updated here.
        if(items != null)
        {
            items.clear();
        }
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        updateEmptyState(0);
    }

    public static void clearInstance()
    {
        instance = null;
    }

    private void disableHistory()
    {
        if(refreshItem != null) refreshItem.setEnabled(false);
        if(clearItem != null) clearItem.setEnabled(false);
        if(deleteMenuItem != null) deleteMenuItem.setEnabled(false);

        //Sync the selection switch with the menu switch
        disabledBarSwitch.setOnCheckedChangeListener(null);
        // The bar switch is unchecked while it has no listener, so menuSwitch, which is already
        // off, gets no echo.
        disabledBarSwitch.setChecked(false);
        disabledBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if(menuSwitch != null)
                {
                    menuSwitch.setChecked(b);
                }
            }
        });

        //Show the selection bar with the switch
        disabledBar.setVisibility(View.VISIBLE);

        //Save the new status
        AppUtils.saveHistoryStatus(getContext(), false);
    }

    /**
     * Called from the menuSwitch listener; unlike disableHistory, it also reloads the list,
     * because nothing was shown while history was off.
     */
    private void enableHistory()
    {
        if(refreshItem != null) refreshItem.setEnabled(true);
        if(clearItem != null) clearItem.setEnabled(true);
        if(deleteMenuItem != null) deleteMenuItem.setEnabled(true);

        //Hide the selection bar
        disabledBar.setVisibility(View.GONE);

        //Save the new status
        AppUtils.saveHistoryStatus(getContext(), true);

        //Reload the list
        reload();
    }

    @Override
    public void updateEmptyState(int count)
    {
        if(emptyView != null)
        {
            // INVISIBLE keeps the empty view's layout space; the delete item is enabled only while
            // rows exist, whatever the history setting.
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if(deleteMenuItem != null)
        {
            deleteMenuItem.setEnabled(count != 0);
        }
    }

    /**
     * Asks for confirmation, then deletes from the repository. ALL clears everything; the other
     * ranges delete rows older than a cutoff given in epoch seconds. Only a count above zero shows
     * the snackbar and reloads.
     */
    private void deleteOlderThan(final TimeRange range)
    {
        Helper.showConfirmDialog(StringIds.confirmDelete, 0,
                getContext(), true, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        long count;
                        if(range == TimeRange.ALL)
                        {
                            count = repository.clearHistory();
                        }
                        else
                        {
                            int timestamp;
                            if (range == TimeRange.DAY)
                            {
                                // Cutoff: now in milliseconds, minus the range, divided by 1000.
                                // For DAY that subtracts 86,400,000 ms, which is 86,400 s.
                                timestamp = (int)((System.currentTimeMillis() - 1000*60*60*24) / 1000);
                            }
                            else if (range == TimeRange.WEEK)
                            {
                                timestamp = (int) ((System.currentTimeMillis() - 1000*60*60*24*7) / 1000);
                            }
                            else if (range == TimeRange.MONTH)
                            {
                                // Thirty days is 2,592,000,000 ms, above the int limit of
                                // 2,147,483,647, so this product uses a long literal; the hour,
                                // day and week products fit in int.
                                timestamp = (int) ((System.currentTimeMillis() - 1000L*60*60*24*30) / 1000);
                            }
                            else
                            {
                                // HOUR, and any range not matched above, uses a one-hour cutoff.
                                timestamp = (int) ((System.currentTimeMillis() - 1000*60*60) / 1000);
                            }
                            count = repository.deleteHistoryBefore(timestamp);
                        }

                        if(count > 0)
                        {
                            //Show a confirmation message
                            Helper.showSnackbarWithAction(getView(), StringIds.itemsDeleted, null);
                            // reload also resets the filter to 0 and re-checks the default sort
                            // item.
                            reload();
                        }
                    }
                });

    }

    private void deleteSelected()
    {
        Helper.showConfirmDialog(StringIds.confirmDelete, 0,
                getContext(), false, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // deleteItem is called with removeFromSelection false so the selection is
                        // not changed while this loop walks it by keyAt index; deleting keys
                        // mid-loop would shift them.
                        if(adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0)
                        {
                            for(int i = 0; i < adapter.getSelectedItems().size(); i++)
                            {
                                int id = adapter.getSelectedItems().keyAt(i);
                                long count = deleteItem(id, false);
                                if(count > 0)
                                {
                                    // The entry is dropped from items by equality with a PageRef
                                    // built from the id, and the adapter is refreshed once after
                                    // the loop.
                                    items.remove(new PageRef(id));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Ending the action mode runs onDestroyActionMode, which clears the
                        // adapter's selection.
                        dismissActionMode();

                        //Show a confirmation message
                        Helper.showSnackbarWithAction(getView(), StringIds.itemsDeleted, null);
                    }
                });
    }

    private void dismissActionMode()
    {
        if(actionMode != null)
        {
            actionMode.finish();
            // actionMode is set to null here as well as in onDestroyActionMode, so a second call
            // does nothing.
            actionMode = null;
        }
    }

    /**
     * Empties the list and the pending page, resets the filter to 0 with the default item checked,
     * scrolls to the top and fetches offset 0 on a new thread. canLoadMore is set again only when
     * that page returns rows.
     */
    private void reload()
    {
        if(items != null)
        {
            items.clear();
        }
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        if(newItems != null)
        {
            newItems.clear();
        }

        // allItem is set in onCreateOptionsMenu, so this needs the menu to have been built.
        allItem.setChecked(true);

        recyclerView.scrollToPosition(0);
        offset = 0;

        filterType = 0;

        final Thread t = new Thread(null,
                loadTask);
        t.start();
    }

    /**
     * Same as reload but keeps filterType and the sort item checked in onOptionsItemSelected.
     */
    private void reloadSorted()
    {
        if(items != null)
        {
            items.clear();
        }
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        if(newItems != null)
        {
            newItems.clear();
        }

        offset = 0;

        recyclerView.scrollToPosition(0);

        final Thread t = new Thread(null,
                loadTask);
        t.start();
    }

    @Override
    public long deleteItem(int id, boolean removeFromSelection)
    {
        // Only a deletion that removed rows changes the selection and is logged to analytics.
        long count = repository.deleteHistory(id);
        if(count > 0)
        {
            //Remove the item from the selection list
            if(removeFromSelection && actionMode != null && adapter.getSelectedItems() != null
                    && adapter.getSelectedItems().size() > 0)
            {
                //Remove the item from the selection if it is selected
                if(adapter.getSelectedItems().get(id))
                {
                    // Dropping the id and then updating the title ends the action mode once the
                    // last selected entry is gone.
                    adapter.getSelectedItems().delete(id);
                    //Update the action mode title
                    updateActionModeTitle();
                }
            }

            Analytics.log(Analytics.AnalyticsScreen.PAGE_HISTORY,
                    Analytics.Action.DELETE,
                    getContext());
        }
        return count;
    }

    /**
     * Toggles the entry in the adapter's selection. The first selection starts the action mode and
     * rebinds all rows; an empty selection finishes it. While the mode is open its title is the
     * selected count.
     */
    @Override
    public void onItemLongPressed(HistoryAdapter.Selection keys)
    {
        adapter.toggleSelection(keys);

        if(adapter.getSelectedCount() > 0 && actionMode == null)
        {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        }
        else if(adapter.getSelectedCount() <= 0 && actionMode != null)
        {
            actionMode.finish();
        }
        if(actionMode != null)
        {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    /**
     * A selected count above zero sets the title; zero finishes an open action mode.
     */
    private void updateActionModeTitle()
    {
        boolean shouldAnimate = false;
        //Set title
        if(adapter.getSelectedCount() > 0)
        {
            shouldAnimate = true;
        }
        if(shouldAnimate && actionMode != null)
        {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
        else if(!shouldAnimate && actionMode != null)
        {
            actionMode.finish();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Each action is hidden when AppUtils reports it is not supported or its page is not
            // visible.
            mode.getMenuInflater().inflate(MenuRes.selectionActions, menu);
            if(!AppUtils.isTtsSupported(getActivity()))
            {
                menu.findItem(IdRes.actionSpeak).setVisible(false);
            }

            if(!AppUtils.isPageVisible(getContext(), 3))
            {
                menu.findItem(IdRes.actionFavorite).setVisible(false);
            }

            if(!AppUtils.isPageVisible(getContext(), 5))
            {
                menu.findItem(IdRes.actionBookmark).setVisible(false);
            }

            if(!AppUtils.isExportSupported(getActivity()))
            {
                menu.findItem(IdRes.actionExport).setVisible(false);
            }

            // The host is told that selection mode has started before the mode appears.
            host.setSelectionModeActive(true);
            host.onShowContent();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework nothing changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode b, MenuItem item)
        {
            int itemId = item.getItemId();
            if (itemId == IdRes.actionBookmark)
            {
                showBookmarkDialog();
            }
            else if(itemId == IdRes.actionDelete)
            {
                deleteSelected();
            }
            else if(itemId == IdRes.actionExport)
            {
                showExportDialog();
            }
            else if(itemId == IdRes.actionSpeak)
            {
                showTtsDialog();
            }
            else if (item.getItemId() == IdRes.actionFavorite)
            {
                bookmarkSelected();
            }
            // true consumes every action item click, matched or not.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            if(host != null)
            {
                host.setSelectionModeActive(false);
                host.onShowContent();
            }
            // Clearing the selection and actionMode here makes the next long press start a fresh
            // action mode.
            adapter.clearSelection();
            if(actionMode != null)
            {
                actionMode = null;
            }
        }
    }

    private void showBookmarkDialog()
    {
        if(adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) return;

        int[] ids = new int[adapter.getSelectedItems().size()];
        for(int i = 0; i < adapter.getSelectedItems().size(); i++)
        {
            // The ids are taken in reverse keyAt order: keys [3,7,9] give ids [9,7,3].
            ids[i] = adapter.getSelectedItems().keyAt(adapter.getSelectedItems().size()-1-i);
        }
        AddBookmarkFragment dialog = AddBookmarkFragment.newInstance(ids, AddBookmarkFragment.AddMode.ADD_ITEMS);
        dialog.getLifecycle().addObserver(host);
        // When the dialog completes, finishDeletion clears the selection, ends the action mode and
        // shows the snackbar.
        dialog.setCallback(() -> finishDeletion());

        // The dialog is shown only while the activity is not finishing; any failure in show is
        // recorded to Crashlytics instead of being thrown.
        if(getActivity() != null && !getActivity().isFinishing())
        {
            try
            {
                dialog.show(getFragmentManager(), "bookmark_dialog");
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private void showExportDialog()
    {
        if(adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) return;

        int [] ids = new int[adapter.getSelectedItems().size()];
        for(int i = 0; i < adapter.getSelectedItems().size(); i++)
        {
            // Unlike the bookmark dialog, the ids keep keyAt order.
            ids[i] = adapter.getSelectedItems().keyAt(i);
        }
        ExportDialog dialog = ExportDialog.create(ids);
        dialog.getLifecycle().addObserver(host);

        if(getActivity() != null && !getActivity().isFinishing())
        {
            try
            {
                dialog.show(getFragmentManager(), "export_dialog");
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // Logged whenever a selection exists, whether or not the dialog could be shown.
        Analytics.log(Analytics.AnalyticsScreen.PAGE_HISTORY, Analytics.Action.EXPORT_DLG, getContext());
    }

    private void bookmarkSelected()
    {
        if(adapter == null || adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) return;

        DictItem item;
        for(int i = 0; i < adapter.getSelectedItems().size(); i++)
        {
            //Consider that the selection is reversed, bookmarking last pages first
            int entryId = adapter.getSelectedItems().keyAt(adapter.getSelectedItems().size()-1-i);
            // Entries whose details cannot be read are skipped.
            item = repository.getItemDetails(entryId, false, false);
            if(item == null) continue;

            // Only when toggleFavorite returns ACTION_INIT is the local favorite flag set and the
            // host told through a BookmarkCommand.
            if(repository.toggleFavorite(item.id, true) == AppDatabaseHelper.ACTION_INIT)
            {
                item.favorite = 1;
                //Notify the activity about the changed item
                host.onAttachedTo(new HistoryCommands.BookmarkCommand(getPageId(), item));
            }
        }

        // The action mode is finished after the loop, which clears the selection, and the rows are
        // then redrawn.
        actionMode.finish();
        adapter.notifyDataSetChanged();

        Helper.showSnackbarWithAction(getView(), StringIds.itemsAdded, null);
    }

    private void finishDeletion()
    {
        if(adapter != null)
        {
            adapter.clearSelection();
        }

        dismissActionMode();

        Helper.showSnackbarWithAction(getView(), StringIds.itemsAdded, null);
    }

    private void showQuizDialog()
    {
        try
        {
            // Quiz and training setup differ only in the second argument, 2 here and 1 below; both
            // use a HistorySet, and any failure is ignored while the event is still logged.
            TrainingSetupDialog dialog = TrainingSetupDialog.newInstance(1, 2, new Set.HistorySet());
            dialog.getLifecycle().addObserver(host);
            dialog.show(getFragmentManager(), "set_manager");
        }
        catch (Exception ignored) {}

        Analytics.log(Analytics.AnalyticsScreen.PAGE_HISTORY, Analytics.Action.QUIZ, getContext());
    }

    private void showTrainingDialog()
    {
        try
        {
            TrainingSetupDialog dialog = TrainingSetupDialog.newInstance(1, 1, new Set.HistorySet());
            dialog.getLifecycle().addObserver(host);
            dialog.show(getFragmentManager(), "set_manager");
        }
        catch (Exception ignored) {}

        Analytics.log(Analytics.AnalyticsScreen.PAGE_HISTORY, Analytics.Action.TRAINING, getContext());
    }

    private void showTtsDialog()
    {
        // A selected id list in keyAt order goes to the TTS dialog, with the same
        // finishing-activity guard and Crashlytics recording as the export dialog.
        if(adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) return;

        int [] ids = new int[adapter.getSelectedItems().size()];
        for(int i = 0; i < adapter.getSelectedItems().size(); i++)
        {
            ids[i] = adapter.getSelectedItems().keyAt(i);
        }

        if(ids.length > 0)
        {
            TtsDialogFragment dialog = TtsDialogFragment.newInstance(ids);
            dialog.getLifecycle().addObserver(host);

            if(getActivity() != null && !getActivity().isFinishing())
            {
                try
                {
                    dialog.show(getFragmentManager(), "tts_dialog");
                }
                catch (Exception ex)
                {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            Analytics.log(Analytics.AnalyticsScreen.PAGE_HISTORY, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    /**
     * Ranges for deleteOlderThan: ALL uses clearHistory, HOUR is the fallback cutoff, and DAY,
     * WEEK and MONTH subtract fixed spans from the current time.
     */
    private enum TimeRange
    {
        HOUR,
        DAY,
        WEEK,
        MONTH,
        ALL
    }
}
