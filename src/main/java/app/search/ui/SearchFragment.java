/*
 * Runs the search tab. Text that is typed, pasted, spoken or shared goes through runSearch, which
 * loads the first page on a background task and swaps it into searchResults for the
 * HistoryAdapter. The scroll listener then pulls further pages of 100 through loadSearchResults,
 * and a generation counter drops pages that belong to an older search. Opening a category pushes
 * it on backStack together with the list position and text it left, and popping that entry
 * restores them. Selection mode, dialogs and host callbacks keep each row's favorite, note and
 * bookmark flags in step with the database.
 */
package app.search.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.SearchFilters.FilterRegistry;
import com.bravolor.mainmodel.helper.SearchFilters.KeyboardFilter;
import com.bravolor.mainmodel.helper.SearchFilters.WordFilter;
import com.bravolor.mainmodel.screen.search.SearchView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import app.binding.SettingsBinding;
import app.bravolor.description.TtsDialogFragment;
import app.dictionary.BaseMenuFragment;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.dictionary.HistoryCommands;
import app.dictionary.PageRef;
import app.donate.ItemEditDialog;
import app.notes.Note;
import app.resources.R;
import bookmark.AddBookmarkFragment;
import bookmark.Folder;
import bookmark.ThreadItem;
import export.ExportDialog;
import graphics.DrawableLoader;
import ui.BaseTask;

/**
 * The fragment is its own touch, click, long-click and text listener for the search bar and list,
 * and tells views apart by comparing view ids. It also receives row callbacks from HistoryAdapter
 * and item callbacks from ItemEditDialog.
 */
public class SearchFragment extends BaseMenuFragment implements View.OnTouchListener, View.OnClickListener, TextWatcher, View.OnLongClickListener, HistoryAdapter.ItemActionListener, ItemEditDialog.ItemActionListener {

    /**
     * Holds one flag per created view. onCreateView builds a new instance and clears enabled on
     * every view after the first, so afterTextChanged skips the first text change on a recreated
     * view and then sets enabled back to true.
     */
    public class SearchState
    {
        public boolean enabled = true;
    }

    /**
     * While it is false, afterTextChanged returns early, so code can set the search text without
     * starting a search. Callers set it to false around setText and
     * back to true afterwards.
     */
    boolean searchOnTextChange = true;

    /**
     * Null until onCreateView runs, which is why many callbacks check it before touching views.
     */
    private SettingsBinding binding;
    /**
     * The text of the latest runSearch, or the text restored in onCreate. onItemsChanged and
     * onHistoryRecorded treat a blank value as the history or empty-field state, and
     * onSaveInstanceState stores it under KEY_SEARCH_TEXT.
     */
    String query = "";
    /**
     * Category navigation stack. The last element is the open category returned by currentEntry,
     * and each entry's extras hold the list position, top offset and search text to restore when
     * that entry is popped.
     */
    List<CategoryInfo> backStack = new ArrayList<>();

    /**
     * searchResults is the list handed to the adapter. pendingResults holds one page loaded on a
     * worker thread until appendResults merges it on the UI thread.
     */
    List searchResults, pendingResults;

    private ActionMode actionMode;
    public static String KEY_FRAGMENT_CREATED = "key_fragment_created";
    /**
     * fragmentCreated is carried through saved state, so AppUtils.resetFlags runs only when no
     * saved state marks the fragment as created. firstCreate lets onCreateView tell its first view
     * apart from later ones.
     */
    boolean fragmentCreated, firstCreate;
    public static String KEY_ONCREATE_CALLED = "key_oncreate_called";
    public static String KEY_SEARCH_TEXT = "key_search_text";

    HistoryAdapter adapter;
    /**
     * canLoadMore allows one page request at a time: the scroll listener clears it when it asks
     * for a page, and appendResults sets it again only when that page brings items.
     */
    boolean canLoadMore;
    /**
     * Offset passed to the repository. The scroll listener adds 100 per page, and runSearch and
     * restartSearch reset it to 0.
     */
    int resultOffset;

    AppDatabaseHelper wordRepository;

    SearchState state;

    MenuItem languageMenuItem;

    /**
     * The task of the latest runSearch, cancelled and replaced when a newer search starts.
     */
    AsyncTask searchTask;

    public static void placeholder()
    {
    }

    public SearchFragment()
    {
    }

    /**
     * Fixed page id that this fragment passes to host.onRangeSelected and to the HistoryCommands
     * it sends.
     */
    @Override
    public int getPageId() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the tab is already marked visible, everything below is skipped, including the
        // repository lookup, the load runnable and the first load.
        if(isVisibleTab()) return;
        setVisibleTab(true);
        firstCreate = true;
        resultOffset = 0;
        // Restores the query and the created flag written by onSaveInstanceState.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(KEY_SEARCH_TEXT, "");
            fragmentCreated = savedInstanceState.getBoolean(KEY_FRAGMENT_CREATED, false);
            savedInstanceState.putBoolean(KEY_ONCREATE_CALLED, true);
        }
        if (!fragmentCreated) {
            AppUtils.resetFlags(getActivity());
        }
        fragmentCreated = true;
        wordRepository = AppDatabaseHelper.getInstance(getActivity(), null);

        canLoadMore = true;

        // The lambda reads searchGeneration when it runs, not when it is built. A restartSearch
        // load therefore matches the current generation unless runSearch starts while the load is
        // running.
        loadRunnable  = () -> loadSearchResults(searchGeneration);
        // Captured so the first load can tell whether runSearch ran while it was loading.
        final int initialGeneration = searchGeneration;

        new BaseTask() {

            List initialResults;

            // Chooses the same source runSearch uses for an empty field. That is the history (or
            // an empty list when history is off) when recent searches are on, the filter sources
            // in alphabet mode, and otherwise a search for empty text at resultOffset, which is 0
            // here. A search that throws yields an empty list.
            protected String loadInitialResults(String... urls)
            {
                //load initial results

                CategoryInfo queryCategory = AppUtils.isCategoryModeEnabled(getActivity()) ? (currentEntry() != null ? currentEntry() : CategoryInfo.getInstance()) : null;
                // In category mode the query is scoped to the open category, or to
                // CategoryInfo.getInstance() when none is open; outside that mode the category is
                // null.
                if(AppUtils.isRecentSearchesEnabledCached(getActivity())) {
                    initialResults = AppUtils.isHistoryEnabled(getContext()) ? wordRepository.getHistory(0, resultOffset) : new ArrayList<>();
                }
                else if(AppUtils.isShowAlphabet(getActivity()))
                {
                    initialResults = wordRepository.getFilterSources();
                }
                else {
                    try {
                        initialResults = wordRepository.searchItems("", resultOffset, queryCategory, false);
                    }
                    catch (Exception e)
                    {
                        initialResults = new ArrayList<>();
                    }
                }
                return null;
            }

            protected void onInitialLoadDone(String msg)
            {
                super.onPostExecute(msg);
                // The first page is kept only when no list exists yet or no runSearch started
                // since onCreate; otherwise the newer search's list stays in place.
                if (searchResults == null || initialGeneration == searchGeneration) searchResults = initialResults;
                // The adapter is built only while a context exists. If the view is not inflated
                // yet, onCreateView attaches this adapter once it is.
                if (getContext() != null) {
                    adapter = new HistoryAdapter(getContext(), SearchFragment.this, searchResults);
                    adapter.setSearchQuery(query);
                    if(null != binding) {
                        binding.recyclerView.setAdapter(adapter);
                    }
                }
                onItemsChanged(searchResults.size());

            }

            @Override
            protected Object doInBackground(Object[] params) {
                // Converts the Object varargs into String[] for the typed helper; the only
                // argument is the empty string passed to execute.
                return loadInitialResults(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                onInitialLoadDone((String) result);
            }
        }.execute("");

        Log.v("jordan", "jordan test: page search onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        state = new SearchState();
        // Every view after the first starts with searching off for one text change, so text
        // restored into a recreated field does not trigger a search.
        if (!firstCreate) {
            state.enabled = false;
        }
        else firstCreate = false;


        binding = SettingsBinding.inflate(inflater, container, false);

        View v = binding.getRoot();
        binding.searchBar.searchInput.setOnTouchListener(this);
        binding.searchBar.searchInput.setOnClickListener(this);
        binding.searchBar.searchInput.addTextChangedListener(this);
        binding.searchBar.actionButton.setOnClickListener(this);

        binding.searchBar.settingsButton.setOnClickListener(this);
        binding.searchBar.pasteButton.setOnClickListener(this);
        binding.searchBar.pasteButton.setOnLongClickListener(this);
        binding.filterLayout.setOnClickListener(this);
        // The add-word row is shown only when adding new words is supported.
        binding.filterLayout.setVisibility(AppUtils.isSupportAddNewWord(getActivity()) ? View.VISIBLE : View.GONE);
        binding.actionText.setOnClickListener(this);

       updateClipboardButton();

        // The history switch row is shown only when recent searches are on; onItemsChanged later
        // refines this by result count.
        binding.switchRow.setVisibility(AppUtils.isRecentSearchesEnabledCached(getActivity()) ? View.VISIBLE : View.GONE);

        if (!AppUtils.isSearchSettingsSupported(getContext())) {
            binding.searchBar.settingsButton.setVisibility(View.GONE);
        }

        binding.recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        binding.recyclerView.setLayoutManager(layoutManager);
        if(AppUtils.isEspressoTest()){
            binding.recyclerView.setVerticalScrollBarEnabled(false);
            binding.recyclerView.setHorizontalScrollBarEnabled(false);
        }

        // The switch lets the user turn history on from the empty-field view. It is wired only
        // while history is off and recent searches are on.
        if (!AppUtils.isHistoryEnabled(getActivity()) && AppUtils.isRecentSearchesEnabledCached(getContext())) {
            binding.toggleSwitch.setOnCheckedChangeListener(null);
            binding.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {

                        // Detaches itself before saving, so turning history on happens at most
                        // once for this listener.
                        binding.toggleSwitch.setOnCheckedChangeListener(null);
                        AppUtils.saveHistoryStatus(getContext(), true);

                        // Reloads from offset 0 now that the history is enabled.
                        restartSearch();
                    }
                }
            });

            // With history off, an empty field should show no recent entries, so any results kept
            // from before are cleared and the empty views updated.
            if (binding.searchBar.searchInput.getText().toString().trim().isEmpty() && searchResults != null && searchResults.size() > 0) {
                searchResults.clear();
                onItemsChanged(searchResults.size());
            }
        }

        // Re-attaches the adapter when the view is recreated after the first load has already
        // built it.
        if(null != adapter) binding.recyclerView.setAdapter(adapter);

        // The list shares onTouch with the search field; an up event on the list releases the
        // search panel.
        binding.recyclerView.setOnTouchListener(this);

        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // getItemCount is the adapter's total row count, not the visible count, so a page
                // is requested once fewer than 100 rows remain below the last visible one.
                int visibleItemCount = layoutManager.getItemCount();
                int lastItem = layoutManager.findLastVisibleItemPosition();
                int max = 100;
                // Example: with 100 rows loaded and the last visible row at index 10, 100 − 10 =
                // 90 < 100, so resultOffset goes from 0 to 100 and the next page is requested.
                if (canLoadMore && (visibleItemCount - lastItem) < max) {
                    resultOffset += 100;
                    // Loading runs on a plain thread and posts appendResults back to the UI
                    // thread. canLoadMore stays false until that page arrives with items.
                    final int generation = searchGeneration;
                    new Thread(null, () -> loadSearchResults(generation)).start();
                    canLoadMore = false;
                }
            }
        });

        // Moves focus to the root, so the search field does not start out focused.
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        // Brings the filter footer and the empty, history and switch views in line with the
        // current filters and result count.
        updateFilterVisibility();

        onItemsChanged(searchResults != null ? searchResults.size() : 0);

        // Runs on every view creation, so text shared into the activity fills the field and starts
        // a search through afterTextChanged.
        applySharedText();

        return binding.getRoot();
    }

    // Puts text shared from another app into the search field.
    public void applySharedText() {
        try {
            Intent intent = getActivity().getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            // Only ACTION_SEND of plain text is used; any exception here is reported to
            // Crashlytics instead of being thrown.
            if (Intent.ACTION_SEND.equals(action) && type != null && ClipDescription.MIMETYPE_TEXT_PLAIN.equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    binding.searchBar.searchInput.setText(sharedText);
                    Analytics.log(Analytics.AnalyticsScreen.page_search, Analytics.Action.EXTERNAL_SEARCH, getContext());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void updateClipboardButton() {
        // The paste button appears only when the extra setting is on and the clipboard holds plain text
        // or HTML that is not just whitespace. Any error while reading the clipboard hides it.
        if(null == binding || null == getContext()) return;
        if(!AppUtils.isExtraSettingEnabled(getContext()))
        {
            binding.searchBar.pasteButton.setVisibility(View.GONE);
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Without a clipboard service the button keeps whatever visibility it had.
            if(null == clipboard) return;
            if (!clipboard.hasPrimaryClip()) {
                binding.searchBar.pasteButton.setVisibility(View.GONE);
            }
            else if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                // A first item whose text is blank hides the button, while a first item with no
                // text at all leaves it visible.
                if(clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemAt(0) != null && clipboard.getPrimaryClip().getItemAt(0).getText() != null
                        && clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim().isEmpty())
                {
                    binding.searchBar.pasteButton.setVisibility(View.GONE);
                }
                else binding.searchBar.pasteButton.setVisibility(View.VISIBLE);
            }
            else{
                binding.searchBar.pasteButton.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            binding.searchBar.pasteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Built in onCreate; restartSearch runs it on a new thread.
     */
    private Runnable loadRunnable;

    /**
     * Counts the searches runSearch started; a page requested before the latest one is dropped.
     */
    int searchGeneration;

    /**
     * Runs on a worker thread. It loads the page at resultOffset for the current field text into
     * pendingResults, then hands off to appendResults on the UI thread, unless a new search
     * started since the page was requested (generation).
     */
    private void loadSearchResults(int generation) {
        // Reset before the early return, so a skipped load never leaves an older page behind.
        pendingResults = new ArrayList<>();
        String queryText = binding.searchBar.searchInput.getText().toString();
        // With an empty field in alphabet mode and recent searches off there is nothing to page.
        // Paging ends here because appendResults is not posted and canLoadMore keeps the false the
        // scroll listener set.
        if (queryText.isEmpty() && AppUtils.isShowAlphabet(getActivity()) && !AppUtils.isRecentSearchesEnabledCached(getActivity())) return;
        CategoryInfo queryCategory = AppUtils.isCategoryModeEnabled(getActivity()) ? (currentEntry() != null ? currentEntry() : CategoryInfo.getInstance()) : null;
        try {
            if (queryText.isEmpty() && AppUtils.isRecentSearchesEnabledCached(getActivity())) {
                // With recent searches on, an empty field pages through the history at
                // resultOffset, or gets an empty page when history is off.
                pendingResults = AppUtils.isHistoryEnabled(getContext()) ? wordRepository.getHistory(0, resultOffset) : new ArrayList<>();
            } else {
                try {
                    // A failing search is swallowed and leaves the empty page, which appendResults
                    // treats as the end of the results.
                    pendingResults = wordRepository.searchItems(queryText, resultOffset, queryCategory, false);
                }
                catch (Exception e)
                {}
            }
        } catch (Error e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Posting happens only while an activity is attached. The generation check drops the page
        // if runSearch ran after it was requested, because that search has already replaced
        // searchResults.
        if(getActivity() != null) getActivity().runOnUiThread(() -> {
            if (generation == searchGeneration) appendResults();
        });
    }

    private void appendResults() {
        // An empty page leaves canLoadMore false, so scrolling stops asking for pages until
        // runSearch sets it again.
        if (pendingResults != null && pendingResults.size() > 0) {
            searchResults.addAll(pendingResults);
            adapter.notifyDataSetChanged();
            canLoadMore = true;
        }
        onItemsChanged(searchResults.size());
    }

    /**
     * Removes the cached word filter and reruns the search, so the hits follow the default
     * match again.
     */
    private void removeWordFilter() {
        List<WordFilter> wordFilters = FilterRegistry.cachedFilters;
        if (wordFilters == null || wordFilters.size() == 0) return;
        // The lookup uses a new WordFilter as a probe, so the match follows WordFilter.equals.
        // Nothing changes when no word filter is cached.
        int index = FilterRegistry.cachedFilters.indexOf(new WordFilter());
        if (index > -1) {
            FilterRegistry.cachedFilters.remove(index);

            updateFilterVisibility();
            runSearch(binding.searchBar.searchInput.getText().toString(), null);
        }
    }


    /**
     * Setting the chosen word starts a search through afterTextChanged; the cursor then moves to
     * the end of the word.
     */
    private void pickSuggestion(String[] clipSuggestions, DialogInterface dialog, int which) {
        binding.searchBar.searchInput.setText(clipSuggestions[which]);
        binding.searchBar.searchInput.setSelection(clipSuggestions[which].length());
    }

    /**
     * The dialog's positive button empties the clipboard instead of picking a word.
     */
    private void onClipboardDialogPositive(DialogInterface dialog, int which) {
        clearClipboard();
    }

    /**
     * Opens the add dialog with the given text and language. A created item is opened through the
     * host at once; a reused one gets a prompt that offers to edit the existing item only when
     * editing is supported, and otherwise just an OK button.
     */
    private void showEditWordDialog(String initialText, int currentLang) {
        ItemEditDialog dialog = ItemEditDialog.newInstance(0, initialText, currentLang, ItemEditDialog.EditMode.ADD);
        dialog.getLifecycle().addObserver(host);
        dialog.setSaveListener(new ItemEditDialog.ItemSaveListener() {
            @Override
            public void onItemCreated(DictItem createdItem) {
                if(null != host)
                {
                    host.onRangeSelected(createdItem.id, getPageId());
                }
            }

            @Override
            public void onItemReused(DictItem item) {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());
                alert.setMessage(R.string.add_word_view_existing_prompt);
                if (AppUtils.isEditWordSupported(getContext())) {
                    alert.setPositiveButton(R.string.add_word_view_existing_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Any dialog tagged editDialog is dismissed before the update dialog
                            // for the existing item is shown.
                            Fragment fragment = getFragmentManager().findFragmentByTag("editDialog");
                            if (fragment != null) {
                                DialogFragment dialogFragment = (DialogFragment) fragment;
                                dialogFragment.dismiss();
                            }

                            ItemEditDialog dialog = ItemEditDialog.newInstance(item.id, null, -1, ItemEditDialog.EditMode.UPDATE);
                            dialog.getLifecycle().addObserver(host);

                            // This fragment receives the update dialog's item callbacks, which
                            // become HistoryCommands in onItemUpdated, onItemEdited and
                            // onItemRestored.
                            dialog.setActionListener(SearchFragment.this);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                try {
                                    dialog.show(getFragmentManager(), "edit_dialog");
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, null);
                } else {
                    alert.setPositiveButton(android.R.string.ok, null);
                }
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        alert.create().show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
        // Dialogs here are shown only while the activity exists and is not finishing, and a
        // failing show is reported instead of thrown. The same guard wraps the other dialogs in
        // this class.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "edit_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    private void ensureSearchOpen() {
        // The host panel is toggled with true only when isEntryShown reports false.
        if(!host.isEntryShown()) host.togglePanel(null, true);
    }

    /**
     * The action button doubles as voice and clear. With an empty field and speech supported it
     * starts recognition; otherwise it clears the field, which runs an empty search, and shows the
     * keyboard.
     */
    private void onSearchButtonClicked() {
        if(!host.isEntryHidden()) host.togglePanel(null, true);
        if (binding.searchBar.searchInput.getText().toString().isEmpty() && AppUtils.isSrSupported(getActivity())) {
            showVoiceOrLanguageMenu();
        } else {
            binding.searchBar.searchInput.setText("");
            binding.searchBar.searchInput.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(binding.searchBar.searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void showSearchSettings() {
        SearchFilterDialogFragment dialog = SearchFilterDialogFragment.newInstance();
        dialog.getLifecycle().addObserver(host);
        // Saved settings rerun the search only when updateFilterVisibility reports a word filter;
        // a reset always reruns it.
        dialog.setListener(new SearchFilterDialogFragment.SearchSettingsListener() {
            @Override
            public void onSettingsSaved() {
                if (updateFilterVisibility()) {
                    runSearch(binding.searchBar.searchInput.getText().toString(), null);
                }
            }

            @Override
            public void onSettingsReset() {
                // The reset drops every filter, so the search reruns with the default match.
                updateFilterVisibility();
                runSearch(binding.searchBar.searchInput.getText().toString(), null);
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "search_settings_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The icon is updated on every change, even while searching is suppressed. With speech
        // supported, an empty field shows the voice icon and any text shows the clear icon.
        if (AppUtils.isSrSupported(getActivity())) {
            binding.searchBar.actionButton.setImageResource(editable.toString().isEmpty() ? R.color.voice_icon : R.color.clear_icon);
        } else {
            binding.searchBar.actionButton.setImageResource(R.color.clear_icon);
        }
        if (!searchOnTextChange) {
            return;
        }
        // When the flag is off, this change is skipped and the flag turns back on, so only the one
        // change right after onCreateView is ignored.
        if (state.enabled) {
            runSearch(editable.toString(), null);
        } else {
            state.enabled = true;
        }
    }


    private void pasteFromClipboard() {
        // Hides the keyboard and collapses the host panel before reading the clipboard.
        onSearchItemClicked();
        if(!host.isEntryHidden()) host.togglePanel(null, false);
        if(null == binding || null == getContext()) return;
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(null == clipboard) return;


        if (clipboard.hasPrimaryClip()) {

            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                // Returns when the first clip item has no text, for example a clip that carries
                // only a URI.
                if(!(clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemAt(0) != null && clipboard.getPrimaryClip().getItemAt(0).getText() != null)) return;
                String content = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                // Line breaks and tabs become spaces, so the text splits into words on single
                // spaces.
                content = content.replace("\n", " ");
                content = content.replace("\t", " ");
                content = content.replace("\r", " ");
                content = Helper.stripSpecialChars(content, getContext());

                // Example: "cat dog\ncat" becomes "cat dog cat", splits into cat, dog, cat, and
                // dedupes to two words, which opens the choice dialog. A single word is put into
                // the field directly, and no words leaves the field unchanged.
                String[] parts = content.trim().split(" ");
                List<String> strings = new ArrayList<String>();
                for (String item : parts) {
                    // Blank pieces from repeated spaces are skipped and repeats are kept once, in
                    // first-seen order.
                    if (!item.trim().isEmpty() && !strings.contains(item)) strings.add(item.trim());
                }
                if (strings.size() == 0) return;
                else if (strings.size() == 1) {
                    try {
                        binding.searchBar.searchInput.setText(strings.get(0));
                        binding.searchBar.searchInput.setSelection(strings.get(0).length());
                    } catch (Exception e) {
                    }
                    return;
                }
                // With two or more words the user picks one; the positive button empties the
                // clipboard instead.
                String[] clipSuggestions = new String[strings.size()];
                for (int i = 0; i < strings.size(); i++) clipSuggestions[i] = strings.get(i);

                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getContext());
                alert.setTitle(R.string.paste_multiple_prompt);
                alert.setItems(clipSuggestions, (dialog, which) -> pickSuggestion(clipSuggestions, dialog, which));
                alert.setPositiveButton(R.string.paste_multiple_button_clear, (dialog, which) -> onClipboardDialogPositive(dialog, which));
                alert.create().show();
            }
        }
    }


    /**
     * A long press on the paste button empties the clipboard; onLongClick returns true so no click
     * follows.
     */
    private void onLongPressClear() {
        clearClipboard();
    }

    /**
     * With a single language, recognition uses the configured speech language. With primary
     * language 0 or 1 it uses that language or shows a snackbar when the language is not
     * supported. Any other primary value opens a popup to choose between the two languages.
     */
    private void showVoiceOrLanguageMenu() {
        if (!AppUtils.isTwoLanguageSupported(getContext())) {
            startSpeechRecognition(AppUtils.getSrLanguage(getActivity()));
            return;
        } else if (AppUtils.getPrimaryLanguage(getActivity()) == 0) {
            if (AppUtils.isSrSupportLang1(getActivity())) {
                startSpeechRecognition(AppUtils.getSrLang1(getActivity()));
            } else
                Helper.showSnackbarTextWithAction(getView(), getResources().getString(R.string.tool_label_sr_not_supported, AppUtils.getFirstLanguageTitle(getContext())), null);
            return;
        } else if (AppUtils.getPrimaryLanguage(getContext()) == 1) {
            if (AppUtils.isSrSupportLang2(getActivity())) {
                startSpeechRecognition(AppUtils.getSrLang2(getActivity()));
            } else
                Helper.showSnackbarTextWithAction(getView(), getResources().getString(R.string.tool_label_sr_not_supported, AppUtils.getSecondLanguageTitle(getContext())), null);
            return;
        }

        final PopupMenu popup = new PopupMenu(getContext(), binding.searchBar.actionButton);
        popup.getMenuInflater().inflate(R.menu.language_menu, popup.getMenu());

        // Menu items 0 and 1 get the first and second language titles and flag icons loaded from
        // their country codes.
        if (popup.getMenu().getItem(0) != null) {
            popup.getMenu().getItem(0).setTitle(AppUtils.getFirstLanguageTitle(getContext()));
            popup.getMenu().getItem(0).setIcon(DrawableLoader.load(getContext(), AppUtils.getFirstLanguageCountryCode(getContext())));
        }

        if (popup.getMenu().getItem(1) != null) {
            popup.getMenu().getItem(1).setTitle(AppUtils.getSecondLanguageTitle(getContext()));
            popup.getMenu().getItem(1).setIcon(DrawableLoader.load(getContext(), AppUtils.getSecondLanguageCountryCode(getContext())));
        }

        Helper.forceShowMenuIcons(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.firstLanguage) {
                    if (AppUtils.isSrSupportLang1(getActivity())) {
                        startSpeechRecognition(AppUtils.getSrLang1(getActivity()));
                    } else
                        Helper.showSnackbarTextWithAction(getView(), getResources().getString(R.string.tool_label_sr_not_supported, AppUtils.getFirstLanguageTitle(getContext())), null);
                } else if (item.getItemId() == R.id.secondLanguage) {
                    if (AppUtils.isSrSupportLang2(getActivity())) {
                        startSpeechRecognition(AppUtils.getSrLang2(getActivity()));
                    } else
                        Helper.showSnackbarTextWithAction(getView(), getResources().getString(R.string.tool_label_sr_not_supported, AppUtils.getSecondLanguageTitle(getContext())), null);
                }
                popup.dismiss();
                // Dismisses the popup and returns false after starting recognition or showing the
                // snackbar.
                return false;
            }
        });
        popup.show();

    }

    /**
     * Requests free-form recognition in the given language, with the result returned under
     * REQUEST_SPEECH. If no recognizer activity exists a snackbar says so; the analytics event is
     * logged in both cases.
     */
    public void startSpeechRecognition(String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.tool_label_sr_prompt));
        try {
            startActivityForResult(intent, REQUEST_SPEECH);
        } catch (ActivityNotFoundException e) {
            Helper.showSnackbarWithAction(getView(), R.string.tool_label_sr_not_available, null);
        }
        Analytics.log(Analytics.AnalyticsScreen.page_search, Analytics.Action.SPEECH_RECOGNIZE_DLG, getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful recognition result is used. Its first text replaces the field, which
        // starts a search, and the cursor moves to the end.
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            binding.searchBar.searchInput.setText(results.get(0));
            SearchView searchInput = binding.searchBar.searchInput;
            searchInput.setSelection(searchInput.getText().length());
        }
    }

    /**
     * Replaces the primary clip with empty plain text, so the next updateClipboardButton finds
     * blank text and hides the paste button.
     */
    private void clearClipboard() {
        if(null == binding || null == getContext()) return;
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(null == clipboard) return;

        ClipData clip = ClipData.newPlainText("simple text", "");
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Starts a new search and cancels the previous task. The task reads the query field on its
     * worker thread, publishes into searchResults on the UI thread, and calls the callback last.
     * Pages requested for the old search are dropped by the generation bump.
     */
    public void runSearch(String queryText, FinishCallback callback) {
        Log.v("jordan", "jordan: querysearch 1: " + queryText);
        if(null != searchTask)
        {
            searchTask.cancel(true);
            searchTask = null;
        }
        Log.v("jordan", "jordan: querysearch 2: " + queryText);
        canLoadMore = true;
        // Bumping the generation makes loadSearchResults discard any page still loading for an
        // earlier search.
        searchGeneration++;
        // The task loads the first page itself (offset 0): the list's scroll listener may step
        // resultOffset for the next page before the task runs.
        resultOffset = 0;
        // The query is stored before the task starts, so doSearch and the adapter highlight both
        // read this text.
        query = queryText;
         (searchTask = new AsyncTask(){

             List results;

            protected String doSearch(String... params)
            {
                Log.v("jordan", "jordan: querysearch 3");
                // A task cancelled before it starts running skips the lookup entirely.
                if(isCancelled()) return null;

                CategoryInfo queryCategory = AppUtils.isCategoryModeEnabled(getActivity()) ? (currentEntry() != null ? currentEntry() : CategoryInfo.getInstance()) : null;
                Log.v("jordan", "jordan: querysearch 4");
                // For an empty query the branches mirror the first load: history when recent
                // searches are on, filter sources in alphabet mode, otherwise a search at offset
                // 0. A failing lookup leaves results null, and publishResults then keeps the old
                // list.
                if(query.isEmpty() && AppUtils.isRecentSearchesEnabledCached(getActivity())) {
                    Log.v("jordan", "jordan: querysearch 5");
                    try {
                        results = AppUtils.isHistoryEnabled(getContext()) ? wordRepository.getHistory(0, 0) : new ArrayList<>();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(query.isEmpty() && AppUtils.isShowAlphabet(getActivity()))
                {
                    Log.v("jordan", "jordan: querysearch 6");
                    results = wordRepository.getFilterSources();
                    Log.v("jordan", "jordan: querysearch 6. " + results.size());

                }
                else {
                    Log.v("jordan", "jordan: querysearch 7");
                    try {
                        results = wordRepository.searchItems(query, 0, queryCategory, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            protected void publishResults(String msg)
            {
                super.onPostExecute(msg);
                // The repository callback is told the list is loaded before the cancel check, so
                // even a cancelled search reports it.
                if(null != wordRepository && null != wordRepository.callback) wordRepository.callback.onListLoaded();
                if(isCancelled()) return;
                // The existing list is refilled in place, so the list object handed to the
                // adapter's constructor keeps holding the results; a new list is made only when
                // none exists yet.
                if(null != results && null != searchResults)
                {
                    searchResults.clear();
                    searchResults.addAll(results);
                }
                else if (null != results) searchResults = new ArrayList(results);
                // Every completed search shows its results from the top.
                if (null != binding) binding.recyclerView.scrollToPosition(0);

               if(null != adapter){
                   adapter.setSearchQuery(query);
                   adapter.notifyDataSetChanged();
               }

                onItemsChanged(searchResults != null ? searchResults.size() : 0);

               // The callback runs after the list and the empty views are updated; category
               // openings use it to animate the list in, and restoreState uses it to scroll back.
               if(null != callback){
                    callback.onFinish();
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {
                return doSearch(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                publishResults((String) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }


        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Called on the UI thread once runSearch has published its results, unless the task was
     * cancelled.
     */
    interface FinishCallback {
        void onFinish();
    }

    /**
     * Shows the selected count as the action mode title, or ends the action mode once nothing is
     * selected.
     */
    private void updateActionModeTitle() {
        boolean isActionMode = adapter.getSelectedCount() > 0;
        if (isActionMode && actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        } else if (!isActionMode && actionMode != null) {
            actionMode.finish();
        }
    }


    /**
     * Request code matched in onActivityResult to pick out speech results.
     */
    final public int REQUEST_SPEECH = 100;

    /**
     * Reacts only to up events; returning false lets the views handle the touch as usual,
     * including clicks and scrolling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == binding.searchBar.searchInput.getId() && event.getAction() == MotionEvent.ACTION_UP) {
            focusSearchField();
        } else if (v.getId() == binding.recyclerView.getId()
                && event.getAction() == MotionEvent.ACTION_UP) {
            releaseSearchFocus();
        }
        return false;
    }

    private void focusSearchField() {
        binding.searchBar.searchInput.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(binding.searchBar.searchInput, 0);
        // Toggles the host panel with true only while isEntryShown reports true.
        if (host.isEntryShown()) {
            host.togglePanel(null, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == binding.searchBar.searchInput.getId()) {
            ensureSearchOpen();
        } else if (v.getId() == binding.searchBar.actionButton.getId()) {
            onSearchButtonClicked();
        } else if (v.getId() == binding.searchBar.settingsButton.getId()) {
            showSearchSettings();
        } else if (v.getId() == binding.actionText.getId()) {
            removeWordFilter();
        } else if (v.getId() == binding.searchBar.pasteButton.getId()) {
            pasteFromClipboard();
        } else if (v.getId() == binding.filterLayout.getId()) {
            binding.searchBar.searchInput.clearFocus();
            // The language passed to the dialog is -1 for a single-language setup or any primary
            // value other than 0 or 1.
            int currentLang = -1;
            if (AppUtils.isTwoLanguageSupported(getContext())) {
                currentLang = AppUtils.getPrimaryLanguage(getContext());
                if (currentLang != 0 && currentLang != 1)
                    currentLang = -1;
            }
            showEditWordDialog(binding.searchBar.searchInput.getText().toString(), currentLang);
        }
    }

    private void releaseSearchFocus() {
        // Calls togglePanel with false only while isEntryShown reports true.
        if(host.isEntryShown()) host.togglePanel(null, false);
    }


    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == binding.searchBar.pasteButton.getId()) {
            onLongPressClear();
            return true;
        }
        return false;
    }

    /**
     * Stores the values that onCreate reads back: the created flag and the latest query.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_FRAGMENT_CREATED, fragmentCreated);
        outState.putString(KEY_SEARCH_TEXT, query);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onBookmarkClicked(DictItem item) {
        // Collapses the host panel and opens the bookmark dialog for this single item.
        if(!host.isEntryHidden()) host.togglePanel(null, false);
        Analytics.log(Analytics.AnalyticsScreen.page_search,  Analytics.Action.BOOKMARK_MANAGER, getContext());
        AddBookmarkFragment dialog = AddBookmarkFragment.newInstance(new int[]{item.id}, AddBookmarkFragment.AddMode.ADD_ITEM);
        dialog.getLifecycle().addObserver(host);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "sdsds");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onItemClicked(int position) {
        // Every click first sends a ClickCommand to the host, even when the position no longer
        // matches a row.
        host.onAttachedTo(new HistoryCommands.ClickCommand());
        DictItem item;
        try {
            // A position beyond the list yields a null item, and the click then does nothing
            // further.
            item = (DictItem) searchResults.get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            item = null;
        }
        if (item != null) {
            int type = item.type;
            // A category row is opened in place. The current scroll position and text are stored
            // in its extras for popBackStack, the field is cleared without searching, and an empty
            // search then loads the category with a slide-in animation.
            if (type == DictItem.TYPE_TWO) {
                CategoryInfo categoryInfo = (CategoryInfo) item;
                int index = ((LinearLayoutManager) binding.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                View view = binding.recyclerView.getChildAt(0);
                // top is the first child's top edge minus the list's top padding; for example, a
                // child at 30 px with 16 px padding gives 14, which scrollToPositionWithOffset
                // uses when the entry is popped.
                int top = (view == null) ? 0 : (view.getTop() - binding.recyclerView.getPaddingTop());

                categoryInfo.extras = new Bundle();
                categoryInfo.extras.putInt("positionIndex", index);
                categoryInfo.extras.putInt("topView", top);
                categoryInfo.extras.putString("searchText", binding.searchBar.searchInput.getText().toString());

                searchOnTextChange = false;
                binding.searchBar.searchInput.setText("");
                searchOnTextChange = true;

                pushEntry(categoryInfo);

                runSearch("", new FinishCallback() {
                    @Override
                    public void onFinish() {
                        ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(binding.recyclerView, "translationX", 200, 0);
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 0, 1);

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(150);
                        animatorSet.play(moveAnimation).with(fadeIn);
                        animatorSet.start();
                    }
                });
            } else if (type == DictItem.TYPE_ONE) {
                binding.searchBar.searchInput.setText(item.title);
                binding.searchBar.searchInput.clearFocus();
            } else {
                // Any other row is opened through the host after the category (or -1 outside a
                // category) and the field text are saved as the last source and keyword.
                if (AppUtils.isCategoryModeEnabled(getContext())) {
                    if (currentEntry() != null) {
                        AppUtils.saveLastCategorySource(getContext(), currentEntry().id);
                    } else {
                        AppUtils.saveLastCategorySource(getContext(), -1);
                    }
                }
                AppUtils.saveLastSearchKeyword(getContext(), binding.searchBar.searchInput.getText().toString());
                host.onRangeSelected(item.id, getPageId());
            }
        }
    }

    @Override
    public long deleteItem(int id, boolean updateSelection) {
        // Deletes the history entry. When something was deleted and the id is selected in the open
        // action mode, it leaves the selection and the title count is updated.
        long result = wordRepository.deleteHistory(id);
        if (result > 0L && updateSelection && actionMode != null && adapter.getSelectedIds() != null
                && adapter.getSelectedIds().size() > 0 && adapter.getSelectedIds().get(id)) {
            adapter.getSelectedIds().delete(id);
            updateActionModeTitle();
        }
        return result;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.agenda) {
            addNewWord();
        }
        return super.onMenuItemSelected(item);
    }

    @Override
    public void onFavoriteToggled(DictItem item) {
        // ACTION_UPDATE from the repository is treated as a removal and ACTION_INIT as an
        // addition; each sends the matching command to the host and logs it, and the search event
        // is logged in every case.
        int result = wordRepository.toggleFavorite(item.id, false);
        if (result == AppDatabaseHelper.ACTION_UPDATE) {
            host.onAttachedTo(new HistoryCommands.RemoveFavorite(getPageId(), item.id));
            Analytics.log(Analytics.AnalyticsScreen.FAVORITE, Analytics.Action.DELETE, getContext());
        } else if (result == AppDatabaseHelper.ACTION_INIT) {
            host.onAttachedTo(new HistoryCommands.BookmarkCommand(getPageId(), item));
            Analytics.log(Analytics.AnalyticsScreen.FAVORITE, Analytics.Action.ADD, getContext());
        }
        Analytics.log(Analytics.AnalyticsScreen.page_search, Analytics.Action.FAVORITE, getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opens a category that arrived through onCategoryOpened while the fragment was not
        // visible.
        if (pendingAttach) {
            pendingAttach = false;
            openEntry(pendingEntry);
        }
    }

    @Override
    public void onCategoryOpened(CategoryInfo categoryInfo) {
        // When not visible, the category is kept in pendingEntry and opened on the next onAttach.
        if (isVisible()) {
            pendingAttach = false;
            openEntry(categoryInfo);
        } else {
            pendingAttach = true;
            pendingEntry = categoryInfo;
        }
    }

    @Override
    public void onReset() {
        if (null == adapter) return;
        adapter.notifyDataSetChanged();
    }

    private CategoryInfo pendingEntry;
    private boolean pendingAttach = false;

    /**
     * First clears a non-empty field, then leaves the open category, and only at the root with an
     * empty field defers to the superclass. The first two cases return false.
     */
    @Override
    public boolean canGoBack() {
         if (null != binding && binding.searchBar.searchInput.getText().length() > 0) {
            binding.searchBar.searchInput.setText("");
            binding.searchBar.searchInput.clearFocus();
            return false;
        }
        else if(currentEntry() != null)
        {
            popBackStack();
            return false;
        }
        return super.canGoBack();
    }

    public void openEntry(CategoryInfo categoryInfo) {
        // When this tab is not the visible one, the back stack is reset to just this category with
        // a zero position and empty text, and nothing is loaded yet.
        if (!isVisibleTab()) {
            categoryInfo.extras = new Bundle();
            categoryInfo.extras.putInt("positionIndex", 0);
            categoryInfo.extras.putInt("topView", 0);
            categoryInfo.extras.putString("searchText", "");

            backStack = new ArrayList<>();
            pushEntry(categoryInfo);
            return;
        }

        if(null == binding) return;

        // Opening the category that is already open only clears the field, which reruns its empty
        // search.
        if (currentEntry() != null && currentEntry().id == categoryInfo.id) {
            binding.searchBar.searchInput.setText("");
            return;
        }
        // The current position and text go into the new entry's extras, so popping it returns to
        // the view the user left.
        int index = ((LinearLayoutManager) binding.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        View view = binding.recyclerView.getChildAt(0);
        int top = (view == null) ? 0 : (view.getTop() - binding.recyclerView.getPaddingTop());

        categoryInfo.extras = new Bundle();
        categoryInfo.extras.putInt("positionIndex", index);
        categoryInfo.extras.putInt("topView", top);
        categoryInfo.extras.putString("searchText", binding.searchBar.searchInput.getText().toString());

        // The stack is cleared before the push, so an opening from outside always leaves exactly
        // one category on the stack.
        if (backStack == null) backStack = new ArrayList<>();
        backStack.clear();

        pushEntry(categoryInfo);

        // The field is cleared with searching off, so the only search is the runSearch below,
        // which also gets the callback.
        searchOnTextChange = false;
        binding.searchBar.searchInput.setText("");
        searchOnTextChange = true;


        runSearch("", new FinishCallback() {
            @Override
            public void onFinish() {
                // Clears the field again with searching off once the search is done, before the
                // list slides in over 150 ms.
                searchOnTextChange = false;
                binding.searchBar.searchInput.setText("");
                searchOnTextChange = true;

                ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(binding.recyclerView, "translationX", 200, 0);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 0, 1);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(150);
                animatorSet.play(moveAnimation).with(fadeIn);
                animatorSet.start();
            }
        });
    }

    /**
     * Returns the top of backStack, or null at the root or when the stack is null.
     */
    public CategoryInfo currentEntry() {
        if (backStack != null && backStack.size() > 0) {
            return backStack.get(backStack.size() - 1);
        }
        return null;
    }

    /**
     * Removes the top category and restores the state saved in its extras. Example: opening
     * category A from a list scrolled to row 40 stores 40 in A's extras, and popping A scrolls the
     * root list back to row 40 with the text it had.
     */
    public void popBackStack() {
        Bundle bundle = null;
        if (backStack != null && backStack.size() > 0) {
            if (backStack.get(backStack.size() - 1).extras != null) {
                bundle = backStack.get(backStack.size() - 1).extras;
            }
            backStack.remove(backStack.size() - 1);
        }

        // The title becomes the new top category's title, or the app title at the root.
        if (currentEntry() != null) {
            host.setTitle(currentEntry().title);
        } else {
            host.setTitle(R.string.app_title);
        }
        openSearchWithState(bundle);
    }


    @Override
    public String getActionBarTitle() {
        return currentEntry() != null ? currentEntry().title : getString(R.string.app_title);
    }

    /**
     * Expects backStack to be non-null, and sets the activity title to the pushed category when an
     * activity is attached.
     */
    public void pushEntry(CategoryInfo categoryInfo) {
        backStack.add(categoryInfo);
        if(getActivity() != null) getActivity().setTitle(currentEntry().title);
    }

    /**
     * Rows are found with indexOf, so the match follows DictItem.equals. The matching row is
     * marked edited and only that row is redrawn.
     */
    @Override
    public void onUpdateItem(DictItem item) {
        if (item != null && null != searchResults && null != adapter) {
            int index = searchResults.indexOf(item);
            if (index < 0) return;
            DictItem item2 = ((DictItem) searchResults.get(index));
            item2.isEdited = true;
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onEditItem(DictItem item) {
        if (null == searchResults || null == adapter) return;
        int index = searchResults.indexOf(item);
        if (index < 0) return;
        ((DictItem) searchResults.get(index)).isEdited = true;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onRestoreItem(DictItem item) {
        if (item != null && null != searchResults && null != adapter) {
            int index = searchResults.indexOf(item);
            if (index < 0) return;
            DictItem item2 = ((DictItem) searchResults.get(index));
            item2.isEdited = false;
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onAddNote(Note note) {
        if (note == null || null == searchResults || null == adapter) return;
        // A probe DictItem built from the note's book id locates the row whose note flag changes.
        DictItem dictItem = new DictItem(note.getBookId());
        int index = searchResults.indexOf(dictItem);
        if (index < 0) return;
        ((DictItem) searchResults.get(index)).hasNote = true;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onDeleteNote(Note note) {
        if (note == null || null == searchResults || null == adapter) return;

        DictItem dictItem = new DictItem(note.getBookId());
        int index = searchResults.indexOf(dictItem);
        if (index < 0) return;
        ((DictItem) searchResults.get(index)).hasNote = false;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onFavoriteRemoved(int position) {
        if (null == searchResults || null == adapter) return;

        // The argument is passed to the DictItem constructor as the probe for the row whose
        // favorite flag is cleared.
        int index = searchResults.indexOf(new DictItem(position));
        if (index < 0) return;
        ((DictItem) searchResults.get(index)).favorite = 0;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onFavoritesCleared() {
        if (null == searchResults || null == adapter) return;
        // Casts every element to DictItem before clearing its favorite flag.
        for (Object item : searchResults) {
            ((DictItem) item).favorite = 0;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFavoriteAdded(DictItem item) {
        if (null == searchResults || null == adapter || null == item) return;
        int index = searchResults.indexOf(item);
        if (index < 0) return;
        ((DictItem) searchResults.get(index)).favorite = 1;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onLoadStarted() {
        updateClipboardButton();
    }

    @Override
    public void onRefreshRequested() {
        if (null == searchResults || null == adapter) return;
        // Drops every row's bookmark list, so the rows are redrawn without bookmark marks.
        for (Object item : searchResults) {
            if ((((DictItem) item).bookmarkList == null)) continue;
            ((DictItem) item).bookmarkList.clear();
            ((DictItem) item).bookmarkList = null;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onModeChanged(int position) {
        if (null == searchResults || null == adapter) return;

        // Removes the ThreadItem built from the argument from each row's bookmark list, and
        // redraws only when at least one row changed; onPageSelected below does the same.
        boolean changed = false;
        for (Object item : searchResults) {
            if ((((DictItem) item).bookmarkList == null || ((DictItem) item).bookmarkList.size() == 0)) continue;
            int index = ((DictItem) item).bookmarkList.indexOf(new ThreadItem(position));
            if (index < 0) continue;
            ((DictItem) item).bookmarkList.remove(index);
            changed = true;
        }
        if (changed) adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected(int position) {
        if (null == searchResults || null == adapter) return;

        boolean changed = false;
        for (Object item : searchResults) {
            if ((((DictItem) item).bookmarkList == null || ((DictItem) item).bookmarkList.size() == 0)) continue;
            int index = ((DictItem) item).bookmarkList.indexOf(new ThreadItem(position));
            if (index < 0) continue;
            ((DictItem) item).bookmarkList.remove(index);
            changed = true;
        }
        if (changed) adapter.notifyDataSetChanged();
    }

    @Override
    public void onBookmarkUpdated(ThreadItem threadItem) {
        if (null == searchResults || null == adapter) return;

        boolean changed = false;
        for (Object item : searchResults) {
            if ((((DictItem) item).bookmarkList == null || ((DictItem) item).bookmarkList.size() == 0)) continue;
            // The stored ThreadItem that equals the updated one takes its color, title and icon,
            // so the rows keep their own objects.
            int index = ((DictItem) item).bookmarkList.indexOf(threadItem);
            if (index < 0) continue;
            ThreadItem stored = (ThreadItem) ((DictItem) item).bookmarkList.get(index);
            stored.color = threadItem.color;
            stored.title = threadItem.title;
            stored.icon = threadItem.icon;
            changed = true;
        }
        if (changed) adapter.notifyDataSetChanged();
    }

    @Override
    public void onBookmarkItemRemoved(int position, int dictId) {
        if (null == searchResults || null == adapter) return;

        // The row is found by dictId, and the ThreadItem built from position is removed from its
        // bookmark list.
        int index = searchResults.indexOf(new DictItem(dictId));
        if (index < 0) return;
        DictItem item = ((DictItem) searchResults.get(index));

        if (item.bookmarkList == null || item.bookmarkList.size() == 0) return;
        int index2 = item.bookmarkList.indexOf(new ThreadItem(position));
        if (index2 < 0) return;
        item.bookmarkList.remove(index2);
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onBookmarkItemAdded(Folder bookmark) {
        if (null == searchResults || null == adapter) return;

        // The new thread item is appended to the matching row's bookmark list, which is created on
        // first use.
        if (bookmark == null || bookmark.threadItem == null) return;
        int index = searchResults.indexOf(bookmark.item);
        if (index < 0) return;
        DictItem item = ((DictItem) searchResults.get(index));
        if (item.bookmarkList == null) item.bookmarkList = new ArrayList<>();
        item.bookmarkList.add(bookmark.threadItem);
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onItemUpdated(DictItem refDictItem) {
        // Each item callback from the edit dialog is forwarded to the host as a HistoryCommand
        // with the fixed first argument as it stands.
        if (null != host) host.onAttachedTo(new HistoryCommands.UpdateItem(-666,refDictItem));
    }

    @Override
    public void onItemEdited(DictItem item) {
        if (null != host) host.onAttachedTo(new HistoryCommands.EditItem(-666, item));
    }

    @Override
    public void onItemRestored(DictItem item) {
        if (null != host) host.onAttachedTo(new HistoryCommands.RestoreItem(-666, item));
    }

    @Override
    public void onHistoryRecorded(PageRef dictItem) {
        // Acts only while the list is showing recent searches, that is with a blank query and
        // recent searches on.
        if (null == adapter || null == searchResults || null == dictItem || !query.trim().isEmpty() || !AppUtils.isRecentSearchesEnabledCached(getContext()))
            return;

        // A known entry gains one count and takes the new timestamp, and moves to the top unless
        // the last description source is 1. An unknown entry is inserted at the top. Example: an
        // entry with count 3 at index 5 becomes count 4 at index 0.
        int index = searchResults.indexOf(dictItem);
        if (index > -1) {
            PageRef item = ((PageRef) searchResults.get(index));
            item.count++;
            item.timestamp = dictItem.timestamp;

            if (AppUtils.getLastDescriptionSource(getContext()) != 1) {
                searchResults.remove(index);
                searchResults.add(0, item);
            }
        } else {
            searchResults.add(0, dictItem);
        }
        adapter.notifyDataSetChanged();
        onItemsChanged(searchResults.size());
    }

    @Override
    public void onItemDeleted(int dictId) {

    }

    @Override
    public void onDeleteItem(int id) {
        if (null == searchResults || null == adapter) return;
        // The id is set on an empty probe item so indexOf can find the row to remove; only that
        // row is animated out.
        DictItem dictItem = new DictItem();
        dictItem.id = id;
        int index = searchResults.indexOf(dictItem);
        if (index < 0) return;
        searchResults.remove(index);
        adapter.notifyItemRemoved(index);
        onItemsChanged(searchResults.size());
    }

    @Override
    public void onItemsChanged(int count) {
        if (null == binding) return;
        // The empty-result view shows only for a non-blank query with no results.
        binding.emptyView.setVisibility(count == 0 && !query.trim().isEmpty() ? View.VISIBLE : View.GONE);
        // For a blank query, the switch row shows when history rows exist, the empty-history view
        // when none exist, and the enable switch only when history is off. The switch is unchecked
        // in both branches.
        if (query != null && query.trim().isEmpty()) {
            binding.switchRow.setVisibility(count > 0 && AppUtils.isRecentSearchesEnabledCached(getContext()) ? View.VISIBLE : View.GONE);
            binding.emptyHistoryView.setVisibility(count == 0 && AppUtils.isRecentSearchesEnabledCached(getContext()) ? View.VISIBLE : View.GONE);
            binding.toggleSwitch.setChecked(false);
            binding.toggleSwitch.setVisibility(count == 0 && AppUtils.isRecentSearchesEnabledCached(getContext()) && !AppUtils.isHistoryEnabled(getContext()) ? View.VISIBLE : View.GONE);
        } else {
            binding.switchRow.setVisibility(View.GONE);
            binding.emptyHistoryView.setVisibility(View.GONE);
            binding.toggleSwitch.setChecked(false);
            binding.toggleSwitch.setVisibility(View.GONE);
        }
        // The list layout is visible only when there are no results; addNewWord checks this to
        // prefill its dialog.
        binding.listLayout.setVisibility(count != 0 ? View.GONE : View.VISIBLE);
    }

    private void addAllToFavorites() {
        new BaseTask() {
            // Walks the selection from its last key to its first on a worker thread. Each id is
            // taken from the loaded rows or, failing that, from the repository; only items the
            // repository reports as newly added are marked as favorites and announced to the host
            // on the UI thread.
            protected String addAllInBackground(String... params) {

                if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                    int total = adapter.getSelectedIds().size();
                    for (int i = 0; i < total; i++) {
                        int position = adapter.getSelectedIds().keyAt(total - 1 - i);
                        int index = searchResults.indexOf(new DictItem(position));
                        DictItem item = null;
                        if (index > -1) item = (DictItem) searchResults.get(index);
                        else item = wordRepository.getItemDetails(position, false, false);

                        if (item != null) {
                            if( wordRepository.toggleFavorite(item.id, true) == AppDatabaseHelper.ACTION_INIT)
                            {
                                item.favorite = 1;
                                DictItem finalItem = item;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        host.onAttachedTo(new HistoryCommands.BookmarkCommand(getPageId(), finalItem));
                                    }
                                });
                            }
                        }
                    }
                }

                return null;
            }

            // Ends selection mode, redraws the rows with their new favorite flags, and confirms
            // with a snackbar.
            protected void onAddAllDone(String msg) {
                actionMode.finish();
                adapter.notifyDataSetChanged();
                Helper.showSnackbarWithAction(getView(), R.string.snack_bar_message_add_to_bookmark, null);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return addAllInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                onAddAllDone((String) result);
            }
        }.execute("");
    }

    private void showExportDialog() {
        // Exports the selected ids in the selection's key order; nothing opens without a
        // selection.
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;
        int total = adapter.getSelectedIds().size();
        int[] ids = new int[total];
        for (int i = 0; i < total; i++) {
            ids[i] = adapter.getSelectedIds().keyAt(i);
        }
        ExportDialog dialog = ExportDialog.create(ids);
        dialog.getLifecycle().addObserver(host);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Analytics.log(Analytics.AnalyticsScreen.page_search, Analytics.Action.EXPORT_DLG, getContext());
    }

    @Override
    public void onSelectionBoxClicked(HistoryAdapter.SelectedRow item) {
        // Tapping a selection box toggles the row only while selection mode is already active.
        if(null != actionMode) onItemLongClicked(item);
    }

    @Override
    public void onItemLongClicked(HistoryAdapter.SelectedRow position) {
        // Only rows of TYPE_NONE can be selected. The first selection starts the action mode, and
        // removing the last selection ends it.
        if(null == position.item || position.item.type != DictItem.TYPE_NONE) return;
        adapter.toggleSelection(position);
        boolean isActionMode = adapter.getSelectedCount() > 0;
        if (isActionMode && actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if (!isActionMode && actionMode != null) {
            actionMode.finish();
        }
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    private void showTtsDialog() {
        // Passes the selected ids in key order to the speech dialog; nothing opens without a
        // selection.
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() ==  0) return;
        int total = adapter.getSelectedIds().size();
        int[] ids = new int[total];
        for (int i = 0; i < total; i++) {
            ids[i] = adapter.getSelectedIds().keyAt(i);
        }
        if (total > 0) {
            TtsDialogFragment dialog = TtsDialogFragment.newInstance(ids);
            dialog.getLifecycle().addObserver(host);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            Analytics.log(Analytics.AnalyticsScreen.page_search, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    private void addNewWord()
    {
        Analytics.log(Analytics.AnalyticsScreen.page_search, Analytics.Action.ADD_NEW_WORD, getContext());
        binding.searchBar.searchInput.clearFocus();
        String text = null;
        int currentLang = -1;
        // The field text and language are passed on only when the search found nothing, which is
        // when listLayout is visible; otherwise the dialog opens empty with language -1.
        if(binding.listLayout.getVisibility() == View.VISIBLE && !binding.searchBar.searchInput.getText().toString().isEmpty())
        {
            text  = binding.searchBar.searchInput.getText().toString();

            if (AppUtils.isTwoLanguageSupported(getContext())) {
                currentLang = AppUtils.getPrimaryLanguage(getContext());
                if (currentLang != 0 && currentLang != 1)
                    currentLang = -1;
            }
        }
        showEditWordDialog(text, currentLang);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_tab, menu);
        // The add-word menu item is removed when adding words is unsupported.
        if(!AppUtils.isSupportAddNewWord(getContext()))  menu.removeItem(R.id.agenda);
        // Keeps the language action item so updateLanguageMenuItem can refresh it when the
        // language changes.
        languageMenuItem = menu.findItem(R.id.speech);
        updateLanguageMenuItem();
        super.onCreateMenu(menu, inflater);
    }

    /**
     * Setting the same text again fires afterTextChanged, which reruns the search under the new
     * language setting.
     */
    private void refreshSearchText() {
        if (null != binding) {
            String text = binding.searchBar.searchInput.getText().toString();
            binding.searchBar.searchInput.setText(text);
        }
    }

    /**
     * Builds a popup with three rows for primary language 0, 1 and 2. The check boxes start from
     * the stored value; picking a row stores it, reruns the search only when the value changed,
     * refreshes the menu icon and closes the popup.
     */
    public PopupWindow buildLanguagePopup() {
        final PopupWindow popupWindow = new PopupWindow(getContext());
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       View popupView = inflater.inflate(R.layout.popup_filter_items, null);


        View languageA, languageB, languageC;
        CheckBox checkBoxA, checkBoxB, checkBoxC;


        languageA = popupView.findViewById(R.id.a);
        languageB = popupView.findViewById(R.id.b);
        languageC = popupView.findViewById(R.id.c);

        checkBoxA = popupView.findViewById(R.id.a_checkBox);
        checkBoxB = popupView.findViewById(R.id.b_checkBox);
        checkBoxC = popupView.findViewById(R.id.c_checkBox);

        TextView titleA = popupView.findViewById(R.id.title_a);
       titleA.setText(AppUtils.getFirstLanguageTitle(getContext()));
        TextView titleB = popupView.findViewById(R.id.title_b);
        titleB.setText(AppUtils.getSecondLanguageTitle(getContext()));

        TextView titleA1 = popupView.findViewById(R.id.title_a1);
        titleA1.setText(AppUtils.getFirstLanguageTitle(getContext()));
        TextView titleB1 = popupView.findViewById(R.id.title_b1);
        titleB1.setText(AppUtils.getSecondLanguageTitle(getContext()));

        TextView titleA2 = popupView.findViewById(R.id.title_a2);
        titleA2.setText(AppUtils.getFirstLanguageTitle(getContext()));
        TextView titleB2 = popupView.findViewById(R.id.title_b2);
        titleB2.setText(AppUtils.getSecondLanguageTitle(getContext()));

        // Example: a stored value of 1 checks only the second box.
        int current = AppUtils.getPrimaryLanguage(getContext());

        checkBoxA.setChecked(current == 0);
        checkBoxB.setChecked(current == 1);
        checkBoxC.setChecked(current == 2);

        languageA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow popup = popupWindow;
                checkBoxA.setChecked(true);
                checkBoxB.setChecked(false);
                checkBoxC.setChecked(false);

                // The old value is read before saving so the search reruns only on a real change.
                int current = AppUtils.getPrimaryLanguage(getContext());
                AppUtils.setPrimaryLanguage(getContext(), 0);
                if(current != 0) refreshSearchText();
                updateLanguageMenuItem();
                popup.dismiss();
            }
        });

        languageB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow popup = popupWindow;

                checkBoxA.setChecked(false);
                checkBoxB.setChecked(true);
                checkBoxC.setChecked(false);
                int current = AppUtils.getPrimaryLanguage(getContext());

                AppUtils.setPrimaryLanguage(getContext(), 1);
                if(current != 1) refreshSearchText();
                updateLanguageMenuItem();
                popup.dismiss();
            }
        });

        languageC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow popup = popupWindow;

                checkBoxA.setChecked(false);
                checkBoxB.setChecked(false);
                checkBoxC.setChecked(true);

                int current = AppUtils.getPrimaryLanguage(getContext());

                AppUtils.setPrimaryLanguage(getContext(), 2);
                if(current != 2) refreshSearchText();
                updateLanguageMenuItem();
                popup.dismiss();
            }
        });

        // Focusable, with a background drawable set, so the popup takes focus and closes when the
        // user touches outside it.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(Helper.getThemeResourceId(getContext(), R.attr.ic_add)));
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set content view
        popupWindow.setContentView(popupView);

        return popupWindow;
    }

    private void addSymbolButtons() {

        // Adds the symbol keys once: nothing happens without characters or a container, or when
        // the container already has children.
        String[] characters = AppUtils.getSearchKeyboardCharacters(getContext());
        ViewGroup linearLayout = (ViewGroup) binding.chipsScroll.getChildAt(0);
        if(null == characters || null == linearLayout  || linearLayout.getChildCount() > 0) return;

        for (String symbol : characters) {
            View container = (View) getActivity().getLayoutInflater().inflate(R.layout.item_symbol, null, false);
            TextView textView = container.findViewById(R.id.symbol_view);
            View clickLayout = container.findViewById(R.id.symbol_layout);
            textView.setText(symbol);
            // This symbol is shown without a transformation method and in the medium text
            // appearance.
            if (symbol.equals("ə")) {
                textView.setTransformationMethod(null);
                textView.setTextAppearance(android.R.style.TextAppearance_Medium);
            }

            clickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The symbol replaces the current selection, or is inserted at the cursor when
                    // nothing is selected. The new text starts a search, and the cursor lands one
                    // character past the insert point.
                    int editStart = binding.searchBar.searchInput.getSelectionStart();
                    int editEnd = binding.searchBar.searchInput.getSelectionEnd();
                    try {
                        StringBuilder builder = new StringBuilder(binding.searchBar.searchInput.getText());
                        builder.delete(editStart, editEnd);
                        builder.insert(editStart, symbol);
                        binding.searchBar.searchInput.setText(builder.toString());
                        binding.searchBar.searchInput.setSelection(editStart + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        binding.searchBar.searchInput.append(symbol);
                        binding.searchBar.searchInput.setSelection(binding.searchBar.searchInput.getText().length());
                    }

                    binding.searchBar.searchInput.requestFocus();
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(binding.searchBar.searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            linearLayout.addView(container);

        }
    }

    /**
     * Menu for multi-selection. It tells the host when selection mode starts and ends, and clears
     * the adapter's selection when it ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu set up in onCreateActionMode never changes.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection, menu);
            // The delete action is always hidden. The speech and export actions depend on feature
            // support, the bookmark action on page 5 being visible and the history action on page
            // 3.
            menu.findItem(R.id.delete).setVisible(false);
            if (!AppUtils.isTtsSupported(getActivity())) {
                menu.findItem(R.id.tts).setVisible(false);
            }

            if(!AppUtils.isPageVisible(getContext(), 5)) menu.findItem(R.id.bookmarks).setVisible(false);

            if(!AppUtils.isPageVisible(getContext(), 3)) menu.findItem(R.id.history).setVisible(false);
            if (!AppUtils.isExportSupported(getActivity())) {
                menu.findItem(R.id.export).setVisible(false);
            }
            host.setSearchActionModeActive(true);
            host.onShowContent();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            // The history action marks the selection as favorites through addAllToFavorites.
            if (id == R.id.bookmarks) {
                showBookmarkDialog();
            }
            else if (id == R.id.history) {
                addAllToFavorites();
            }
            else if (id == R.id.tts) {
                showTtsDialog();
            }
            else if (id == R.id.export) {
                showExportDialog();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            host.setSearchActionModeActive(false);
            host.onShowContent();
            adapter.clearSelection();
            // Clears the field so the next long press starts a new action mode.
            if (actionMode != null) actionMode = null;
        }
    }

    @Override
    public void onSearchItemClicked() {
        // Hides the keyboard and drops focus from the field.
        if(null != binding && null != getActivity())
        { ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(binding.searchBar.searchInput.getWindowToken(), 0);
            binding.searchBar.searchInput.clearFocus();
        }
    }

    public void openSearchWithState(Bundle bundle) {
        // Without animations the state is restored at once. Otherwise the list slides 200 px right
        // while fading out over 150 ms; when the slide ends it fades back in over 100 ms, the
        // translation is reset and the state restored.
        if(!Helper.isAnimationsEnabled(getContext())){
            restoreState(bundle);
        } else {

            ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(binding.recyclerView, "translationX", 0, 200);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 1, 0);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 0, 1);
            fadeIn.setDuration(100);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(150);
            animatorSet.play(moveAnimation).with(fadeOut);
            animatorSet.start();

            moveAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fadeIn.start();
                    binding.recyclerView.setTranslationX(0);
                    restoreState(bundle);
                }

            });
        }
    }

    private void restartSearch() {
        // Empties both lists and reloads from offset 0 on a new thread, without going through
        // runSearch.
        if(null != searchResults) searchResults.clear();
        if(null != pendingResults) pendingResults.clear();
        binding.recyclerView.scrollToPosition(0);
        resultOffset = 0;

        new Thread(null, loadRunnable).start();
    }

    private void showBookmarkDialog() {
        if(adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;

        // Ids are taken in reverse key order. More than one id opens the dialog in ADD_ITEMS mode,
        // one id in ADD_ITEM mode.
        int total = adapter.getSelectedIds().size();
        int[] ids = new int[total];
        for (int i = 0; i < total; i++) {
            ids[i] = adapter.getSelectedIds().keyAt(total - 1 - i);
        }
        AddBookmarkFragment dialog = AddBookmarkFragment.newInstance(ids, total > 1 ? AddBookmarkFragment.AddMode.ADD_ITEMS : AddBookmarkFragment.AddMode.ADD_ITEM);
        dialog.getLifecycle().addObserver(host);

        dialog.setCallback(new AddBookmarkFragment.DismissCallback() {
            @Override
            public void onDismiss() {
                // Closing the dialog clears the selection, ends selection mode and shows the
                // snackbar, whether or not anything was saved.
                if(adapter != null) adapter.clearSelection();
                if(actionMode != null){
                    actionMode.finish();
                    actionMode = null;
                }
                Helper.showSnackbarWithAction(getView(), R.string.snack_bar_message_add_to_bookmark, null);
            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void restoreState(Bundle bundle) {
        // Puts the saved text back with searching off, so the only search is runSearch. A null
        // bundle restores an empty field and no scroll position.
        String sourceText = bundle != null ? bundle.getString("searchText", "") : "";

        searchOnTextChange = false;
        binding.searchBar.searchInput.setText(sourceText);
        binding.searchBar.searchInput.clearFocus();
        searchOnTextChange = true;

        runSearch(sourceText, new FinishCallback() {
            @Override
            public void onFinish() {
                // A missing position (-1) leaves the list at the top, where runSearch scrolled it.
                int listIndex = bundle == null ? -1 : bundle.getInt("positionIndex", -1);
                int top = bundle == null ? 0 : bundle.getInt("topView", 0);
                if (listIndex != -1 && binding.recyclerView.getLayoutManager() != null)
                    ((LinearLayoutManager) binding.recyclerView.getLayoutManager()).scrollToPositionWithOffset(listIndex, top);
            }
        });
    }

    private void updateLanguageMenuItem() {
        if (null == languageMenuItem) return;
        // The language item is hidden for a single-language setup. Otherwise it shows both short
        // titles and a color for primary language 0, 1 or any other value, and opens the language
        // popup when tapped.
        if (!AppUtils.isTwoLanguageSupported(getContext())) {
            languageMenuItem.setVisible(false);
            return;
        }

        final ImageView imageView = languageMenuItem.getActionView().findViewById(R.id.icon2);
        TextView textView = languageMenuItem.getActionView().findViewById(R.id.f3);
        TextView textView2 = languageMenuItem.getActionView().findViewById(R.id.f4);
        textView.setText(AppUtils.getFirstLanguageShortTitle(getContext()));
        textView2.setText(AppUtils.getSecondShortTitleAlias(getContext()));

        //  ImageView Setup
        int current = AppUtils.getPrimaryLanguage(getContext());
        if (current == 0) {
            imageView.setImageResource(R.color.first_lang);
        } else if (current == 1) {
            imageView.setImageResource(R.color.second_lang);
        } else {
            imageView.setImageResource(R.color.all_lang);
        }

        languageMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup opens 10 px above the action view's bottom edge.
                buildLanguagePopup().showAsDropDown(languageMenuItem.getActionView(), 0, -10);
            }
        });
    }

    @Override
    public void onListEmpty() {
        if (null == searchResults || null == adapter) return;
        // Drops every row's bookmark list, the same as onRefreshRequested.
        for (Object item : searchResults) {
            if ((((DictItem) item).bookmarkList == null)) continue;
            ((DictItem) item).bookmarkList.clear();
            ((DictItem) item).bookmarkList = null;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotesCleared() {
        if(null == searchResults || null == adapter) return;
        // Clears the note flag on every row.
        for (Object item : searchResults) {
            ((DictItem) item).hasNote = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The footer is hidden when there are no filters. The return value is true only when a word
     * filter exists; saved settings rerun the search only then. The action row shows when the word
     * filter's match mode differs from its default. The symbol row shows only for an enabled
     * keyboard filter.
     */
    private boolean updateFilterVisibility() {

        // The filter list is read again for each lookup below instead of being kept in a local
        // variable.
        if (FilterRegistry.getFilters(getContext()).size() == 0){

            binding.footerLayout.setVisibility(View.GONE);
            return false;
        }
        boolean visible = false;
        boolean result = false;
        int index = FilterRegistry.getFilters(getContext()).indexOf(new WordFilter());
        if(index < 0){
            binding.actionLayout.setVisibility(View.GONE);
        }
        else
        {

            result = true;
            WordFilter filter = (WordFilter) FilterRegistry.getFilters(getContext()).get(index);
            // The END_WITH match mode uses the second footer wording; every other mode uses the
            // first.
            if(filter.matchMode == FilterRegistry.MatchMode.END_WITH) binding.footerText.setText(R.string.search_filter_text_remove2); else binding.footerText.setText(R.string.search_filter_text_remove1);
            binding.actionLayout.setVisibility(filter.matchMode != filter.defaultMatch
                    ? View.VISIBLE : View.GONE);
            visible = true;
        }

        index = FilterRegistry.getFilters(getContext()).indexOf(new KeyboardFilter());
        if(index < 0){
            binding.keyboardLayout.setVisibility(View.GONE);
        }
        else
        {
            KeyboardFilter filter = (KeyboardFilter) FilterRegistry.getFilters(getContext()).get(index);
            // An enabled keyboard filter adds the symbol buttons, once, and makes the footer
            // visible.
            if(filter.enabled) {
                addSymbolButtons();
                visible = true;
            }
            binding.keyboardLayout.setVisibility(filter.enabled ? View.VISIBLE : View.GONE);
        }
        if(visible) binding.footerLayout.setVisibility(View.VISIBLE);
        return result;
    }
}
