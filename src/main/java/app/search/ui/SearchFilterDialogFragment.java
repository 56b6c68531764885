/*
 * Shows a full-screen dialog for editing search settings: a start-with or end-with match mode, a
 * keyboard history toggle, bookmark and category picks made through popup menus, a history period,
 * and a row of checkboxes under an "all" master box. onCreate loads bookmarks and categories from
 * the database and seeds both pick lists with -1. onCreateDialog then restores saved state, or on
 * a fresh start reads the current filters from FilterRegistry, and binds the views and labels.
 * Save rebuilds FilterRegistry from the radio and history checkbox and tells the listener, reset
 * clears the registry, and cancel only dismisses. The pick lists and history period live only in
 * the fragment and survive recreation through onSaveInstanceState.
 */
package app.search.ui;

import android.app.Dialog;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import app.dictionary.BaseScreen;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;

import bookmark.ThreadItem;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.SearchFilters;
import com.bravolor.mainmodel.helper.SearchFilters.FilterRegistry;
import com.bravolor.mainmodel.helper.SearchFilters.FilterRegistry.MatchMode;
import com.bravolor.mainmodel.helper.SearchFilters.KeyboardFilter;
import com.bravolor.mainmodel.helper.SearchFilters.SearchFilter;
import com.bravolor.mainmodel.helper.SearchFilters.WordFilter;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import analytics.Analytics.Action;

/**
 * One onClick dispatches every row and button by view id, and one onCheckedChanged is shared by
 * the five child checkboxes, so both handlers must tell sources apart or treat them alike.
 */
public class SearchFilterDialogFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * May stay null; every callback site checks it first, so the dialog also works with no
     * listener set.
     */
    private SearchSettingsListener listener;

    public interface SearchSettingsListener{
        void onSettingsSaved();
        void onSettingsReset();
    }

    /**
     * Raw lists of boxed Integer ids, where -1 means "all". After any popup click a list is never
     * empty: it holds either -1 alone or only real ids.
     */
    List selectedBookmarkIds;
    List selectedCategoryIds;

    /**
     * Each popup is built on first show and then reused; check marks are synced from the pick
     * lists or historyPeriod on every show.
     */
    PopupMenu historyMenu;
    PopupMenu bookmarksMenu;
    PopupMenu categoriesMenu;

    TextView historyLabel;
    TextView bookmarksLabel;
    TextView categoriesLabel;
    TextView summaryLabel;

    View allRow;
    View firstBookmarkRow;
    View bookmarksMenuAnchor;
    View historyMenuAnchor;
    View categoryRow;
    View categoriesMenuAnchor;

    CheckBox allBookmarksCheck;
    CheckBox firstBookmarkCheck;
    CheckBox secondBookmarkCheck;
    CheckBox thirdBookmarkCheck;
    CheckBox categoryCheck;
    CheckBox otherCheck;
    CheckBox historyCheck;

    RadioButton startWithRadio;
    RadioButton endWithRadio;

    View startPositionContainer;

    /**
     * bookmarks is never null after onCreate, but categories stays null unless category mode is
     * on, so only touch it behind that same check.
     */
    List bookmarks;
    List categories;

    /**
     * Starts at ALL and is kept only here and in the saved-state bundle; persistFilters never
     * writes it to the registry.
     */
    private SearchFilters.HistoryPeriod historyPeriod =SearchFilters.HistoryPeriod.ALL;
    AppDatabaseHelper database;

    BaseScreen host;
    /**
     * Lets onCheckedChanged tell a user toggle of one child from the cascade driven by the "all"
     * row.
     */
    boolean childChangesClearAll =true;

    /**
     * Puts the master box and radio back to their defaults and empties the registry, but leaves
     * the pick lists alone because the dialog is dismissed right after.
     */
    private void resetSettings() {
        allBookmarksCheck.setChecked(true);
        startWithRadio.setChecked(true);
        FilterRegistry.reset();
        if(listener!=null){
            listener.onSettingsReset();
        }
        Analytics.log(Analytics.AnalyticsScreen.SEARCH_SETTINGS, Action.RESET,getContext());
        dismiss();
    }

    /**
     * The listener runs only after the registry has been rebuilt, so a handler that reads
     * FilterRegistry sees the new filters; dismiss comes last.
     */
    private void saveSettings() {
        if(!persistFilters()) return;
        if(listener!=null){
            listener.onSettingsSaved();
        }
        Analytics.log(Analytics.AnalyticsScreen.SEARCH_SETTINGS, Action.SAVE,getContext());
        dismiss();
    }

    /**
     * Clears the registry first so saving twice does not stack duplicate filters. For example,
     * with keyboard support, history checked and "end with" picked, the registry ends as
     * [KeyboardFilter(true), WordFilter(END_WITH)]. Without keyboard support it holds only the
     * WordFilter. Only the KeyboardFilter is also saved through the context.
     */
    private boolean persistFilters() {
        FilterRegistry.reset();
        if(AppUtils.isSearchKeyboardSupported(getContext())) {
            KeyboardFilter filter = new KeyboardFilter(historyCheck.isChecked());
            filter.save(getContext());
            FilterRegistry.addFilter(filter);
        }
        FilterRegistry.addFilter(new WordFilter(startWithRadio.isChecked() ? MatchMode.START_WITH : MatchMode.END_WITH));
        return true;
    }

    /**
     * Builds the menu as an "all" item with id -1 followed by one item per bookmark keyed by its
     * id. The group is checkable and non-exclusive, so several items may show checks.
     */
    private void showBookmarksMenu() {
        if(bookmarksMenu==null){
            bookmarksMenu = new PopupMenu(getActivity(), bookmarksMenuAnchor);
            bookmarksMenu.getMenuInflater().inflate(MenuRes.multiSelectPopup, bookmarksMenu.getMenu());
            bookmarksMenu.getMenu().add(IdRes.multiSelectGroup, -1, 1, StringIds.all);
            for (ThreadItem item : (List<ThreadItem>) bookmarks){
                bookmarksMenu.getMenu().add(IdRes.multiSelectGroup, item.id, 1, item.title);
            }
            bookmarksMenu.getMenu().setGroupCheckable(IdRes.multiSelectGroup, true, false);
            bookmarksMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The handler flips the check mark itself and then brings the list in line
                    // with it.
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()) {
                        // Trace from [-1]: check bookmark 7 removes -1, giving [7]; check 9 gives
                        // [7, 9]; uncheck 7 gives [9]; uncheck 9 empties the list, so -1 comes
                        // back. Checking "all" from [7, 9] clears the list to [-1].
                        if(item.getItemId()==-1){
                            selectedBookmarkIds.clear();
                        }
                        else {
                            int idx = selectedBookmarkIds.indexOf(-1);
                            if (idx > -1) {
                                // idx is a primitive int, so this removes by position, not by
                                // value; passing a boxed Integer would call remove(Object)
                                // instead.
                                selectedBookmarkIds.remove(idx);
                            }
                        }
                        selectedBookmarkIds.add(item.getItemId());
                    }
                    else {
                        int idx = selectedBookmarkIds.indexOf(item.getItemId());
                        if (idx > -1) {
                            selectedBookmarkIds.remove(idx);
                        }
                        if (selectedBookmarkIds.size() == 0) {
                            // Unchecking "all" when it is the only entry removes it and puts it
                            // straight back, so the user cannot end up with nothing picked.
                            selectedBookmarkIds.add(-1);
                        }
                    }
                    updateBookmarksLabel();
                    // Closes after each click, so each opening changes one item; the sync loop
                    // below redraws the checks on the next show.
                    bookmarksMenu.dismiss();
                    return true;
                }
            });
        }
        // Marks exactly the items whose ids are in the list, so the checks match state that was
        // restored or changed since the last show.
        for (int i = 0; i < bookmarksMenu.getMenu().size(); ++i){
            MenuItem item = bookmarksMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarkIds.contains(item.getItemId()));
        }
        bookmarksMenu.show();
    }

    /**
     * Same build, toggle and sync logic as the bookmarks menu, applied to categories and
     * selectedCategoryIds. It iterates categories, so it must only be reached when category mode
     * is on.
     */
    private void showCategoriesMenu() {
        if(categoriesMenu==null){
            categoriesMenu = new PopupMenu(getActivity(), categoriesMenuAnchor);
            categoriesMenu.getMenuInflater().inflate(MenuRes.multiSelectPopup, categoriesMenu.getMenu());
            categoriesMenu.getMenu().add(IdRes.multiSelectGroup, -1, 1, StringIds.all);
            for (DictItem item : (List<DictItem>) categories){
                categoriesMenu.getMenu().add(IdRes.multiSelectGroup, item.id, 1, item.title);
            }
            categoriesMenu.getMenu().setGroupCheckable(IdRes.multiSelectGroup, true, false);
            categoriesMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()) {
                        if(item.getItemId()==-1){
                            selectedCategoryIds.clear();
                        }
                        else {
                            int idx = selectedCategoryIds.indexOf(-1);
                            if (idx > -1) {
                                selectedCategoryIds.remove(idx);
                            }
                        }
                        selectedCategoryIds.add(item.getItemId());
                    }
                    else {
                        int idx = selectedCategoryIds.indexOf(item.getItemId());
                        if (idx > -1) {
                            selectedCategoryIds.remove(idx);
                        }
                        if (selectedCategoryIds.size() == 0) {
                            selectedCategoryIds.add(-1);
                        }
                    }
                    updateCategoriesLabel();
                    categoriesMenu.dismiss();
                    return true;
                }
            });
        }
        for (int i = 0; i < categoriesMenu.getMenu().size(); ++i){
            MenuItem item = categoriesMenu.getMenu().getItem(i);
            item.setChecked(selectedCategoryIds.contains(item.getItemId()));
        }
        categoriesMenu.show();
    }

    /**
     * Item ids map to periods: day, week, month and all. An id with no match leaves historyPeriod
     * as it was but still refreshes the label.
     */
    private void showHistoryMenu() {
        if(historyMenu==null) {
            historyMenu = new PopupMenu(getActivity(), historyMenuAnchor);
            historyMenu.getMenuInflater().inflate(MenuRes.historyPeriodPopup, historyMenu.getMenu());
            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);
                    if (item.getItemId() == IdRes.historyDayItem) {
                        historyPeriod = SearchFilters.HistoryPeriod.DAY;
                    }
                    else if (item.getItemId() == IdRes.historyWeekItem) {
                        historyPeriod = SearchFilters.HistoryPeriod.WEEK;
                    }
                    else if (item.getItemId() == IdRes.historyMonthItem) {
                        historyPeriod = SearchFilters.HistoryPeriod.MONTH;
                    }
                    else if (item.getItemId() == IdRes.historyAllItem) {
                        historyPeriod = SearchFilters.HistoryPeriod.ALL;
                    }
                    updateHistoryLabel();
                    historyMenu.dismiss();
                    return true;
                }
            });
        }
        // Only the item for the current period gets a check here; no item is unchecked.
        for (int i = 0; i < historyMenu.getMenu().size(); ++i){
            MenuItem item = historyMenu.getMenu().getItem(i);
            if(historyPeriod == SearchFilters.HistoryPeriod.DAY && item.getItemId() == IdRes.historyDayItem) {
                item.setChecked(true);
            }
            else if(historyPeriod == SearchFilters.HistoryPeriod.WEEK && item.getItemId() == IdRes.historyWeekItem) {
                item.setChecked(true);
            }
            else if(historyPeriod == SearchFilters.HistoryPeriod.MONTH && item.getItemId() == IdRes.historyMonthItem){
                item.setChecked(true);
            }
            else if(historyPeriod == SearchFilters.HistoryPeriod.ALL && item.getItemId() == IdRes.historyAllItem){
                item.setChecked(true);
            }
        }
        historyMenu.show();
    }

    /**
     * Empty shows "none" and a list holding -1 shows "all". Otherwise it shows bookmark titles in
     * bookmark order, not pick order. For example, picks [9, 7] with bookmarks 7 "Work" then 9
     * "Home" give "Work, Home". Ids that match no bookmark are skipped, and if none match the
     * label falls back to "none".
     */
    private void updateBookmarksLabel() {
        if(selectedBookmarkIds.size()==0){
            bookmarksLabel.setText(StringIds.none);
        }
        else if(selectedBookmarkIds.contains(-1)){
            bookmarksLabel.setText(StringIds.all);
        }
        else {
            List list = new ArrayList();
            for (ThreadItem item : (List<ThreadItem>) bookmarks) {
                if(selectedBookmarkIds.contains(item.id)) {
                    list.add(item.title);
                }
            }
            if(list.size()==0) {
                bookmarksLabel.setText(StringIds.none);
            }
            else {
                bookmarksLabel.setText(TextUtils.join(", ", list));
            }
        }
    }

    /**
     * Same rules as the bookmarks label, over categories, which must be non-null here.
     */
    private void updateCategoriesLabel() {
        if(selectedCategoryIds.size()==0){
            categoriesLabel.setText(StringIds.none);
        }
        else if(selectedCategoryIds.contains(-1)){
            categoriesLabel.setText(StringIds.all);
        }
        else {
            List list = new ArrayList();
            for (DictItem item : (List<DictItem>) categories) {
                if(selectedCategoryIds.contains(item.id)) {
                    list.add(item.title);
                }
            }
            if(list.size()==0) {
                categoriesLabel.setText(StringIds.none);
            }
            else {
                categoriesLabel.setText(TextUtils.join(", ", list));
            }
        }
    }

    /**
     * HOUR has its own label even though the popup only sets day, week, month or all; any other
     * value shows "all time".
     */
    private void updateHistoryLabel() {
        if(historyPeriod == SearchFilters.HistoryPeriod.HOUR) {
            historyLabel.setText(StringIds.lastHour);
        }
        else if(historyPeriod == SearchFilters.HistoryPeriod.DAY) {
            historyLabel.setText(StringIds.lastDay);
        }
        else if(historyPeriod == SearchFilters.HistoryPeriod.WEEK){
            historyLabel.setText(StringIds.lastWeek);
        }
        else if(historyPeriod == SearchFilters.HistoryPeriod.MONTH){
            historyLabel.setText(StringIds.lastMonth);
        }
        else{
            historyLabel.setText(StringIds.allTime);
        }
    }

    /**
     * Copies the stored word filter's match mode onto the radios and the keyboard filter's flag
     * onto the history checkbox. Each filter is found by indexOf with a new probe filter and then
     * cast. A null registry, or a filter that is not found, leaves the widgets as the layout set
     * them.
     */
    private void loadSettings() {
        if(FilterRegistry.getFilters(getContext())==null) return;
        int index = FilterRegistry.getFilters(getContext()).indexOf(new SearchFilter(SearchFilters.FilterType.FILTER));
        WordFilter wf = null;
        if (index > -1) wf = (WordFilter) FilterRegistry.getFilters(getContext()).get(index);
        if (wf != null) {
            if (wf.matchMode == MatchMode.START_WITH) startWithRadio.setChecked(true);
            else endWithRadio.setChecked(true);
        }
        index = FilterRegistry.getFilters(getContext()).indexOf(new KeyboardFilter());
        KeyboardFilter kf = null;
        if(index > -1) kf = (KeyboardFilter) FilterRegistry.getFilters(getContext()).get(index);
        if(kf != null){
            historyCheck.setChecked(kf.enabled);
        }
    }

    /**
     * In the fragment lifecycle this runs before onCreateDialog, which is why the -1 seeds set
     * here can be overwritten by restored state there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        database = AppDatabaseHelper.getInstance(getActivity(), null);
        try {
            bookmarks = database.getAllBookmarks();
        } catch (SQLiteException e) {
            bookmarks = new ArrayList();
        }
        if(AppUtils.isCategoryModeEnabled(getContext())){
            categories = database.getSubCategories(CategoryInfo.getInstance());
        }
        // -1 stands for "all"
        selectedBookmarkIds = new ArrayList<>();
        selectedBookmarkIds .add(-1);
        selectedCategoryIds = new ArrayList<>();
        selectedCategoryIds .add(-1);
        Analytics.log(Analytics.AnalyticsScreen.SEARCH_SETTINGS, Action.LAUNCH,getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reads back the keys written by onSaveInstanceState. Each array replaces the -1 seed only
        // when it is present.
        if(savedInstanceState!=null){
            historyPeriod = SearchFilters.HistoryPeriod.valueOf(savedInstanceState.getString("selected_history"));
            int[] sBookmarks = savedInstanceState.getIntArray("selected_bookmarks");
            if(sBookmarks!=null){
                selectedBookmarkIds.clear();
                for (int i : sBookmarks){
                    selectedBookmarkIds.add(i);
                }
            }
            int[] sCategories = savedInstanceState.getIntArray("selected_categories");
            if (sCategories != null) {
                selectedCategoryIds.clear();
                for (int i : sCategories) {
                    selectedCategoryIds.add(i);
                }
            }
        }
        // Inflated with no parent because the Dialog created below becomes its container.
        View dialogContent = getActivity().getLayoutInflater().inflate(LayoutRes.searchSettingsDialog,null);
        // Throws ClassCastException if the hosting activity is not a BaseScreen.
        host = (BaseScreen) getActivity();
        allRow = dialogContent.findViewById(IdRes.allRow);
        firstBookmarkRow = dialogContent.findViewById(IdRes.firstBookmarkRow);
        bookmarksMenuAnchor = dialogContent.findViewById(IdRes.bookmarksRow);
        historyMenuAnchor = dialogContent.findViewById(IdRes.historyRow);
        categoryRow = dialogContent.findViewById(IdRes.categoryRow);
        categoriesMenuAnchor = dialogContent.findViewById(IdRes.categoriesRow);
        allRow.setOnClickListener(this);
        firstBookmarkRow.setOnClickListener(this);
        bookmarksMenuAnchor.setOnClickListener(this);
        historyMenuAnchor.setOnClickListener(this);
        categoryRow.setOnClickListener(this);
        categoriesMenuAnchor.setOnClickListener(this);

        allBookmarksCheck = dialogContent.findViewById(IdRes.allBookmarksCheck);
        firstBookmarkCheck = dialogContent.findViewById(IdRes.firstBookmarkCheck);
        thirdBookmarkCheck = dialogContent.findViewById(IdRes.thirdBookmarkCheck);
        secondBookmarkCheck = dialogContent.findViewById(IdRes.secondBookmarkCheck);
        categoryCheck = dialogContent.findViewById(IdRes.categoryCheck);
        otherCheck = dialogContent.findViewById(IdRes.otherCheck);
        historyLabel = dialogContent.findViewById(IdRes.historyLabel);
        bookmarksLabel = dialogContent.findViewById(IdRes.bookmarksLabel);
        categoriesLabel = dialogContent.findViewById(IdRes.categoriesLabel);
        summaryLabel = dialogContent.findViewById(IdRes.summaryLabel);
        startWithRadio = dialogContent.findViewById(IdRes.startWithRadio);
        endWithRadio = dialogContent.findViewById(IdRes.endWithRadio);
        startPositionContainer = dialogContent.findViewById(IdRes.startPositionContainer);
        historyCheck = dialogContent.findViewById(IdRes.historyCheck);
        dialogContent.findViewById(IdRes.cancelButton).setOnClickListener(this);
        dialogContent.findViewById(IdRes.saveButton).setOnClickListener(this);
        dialogContent.findViewById(IdRes.resetButton).setOnClickListener(this);
        
        // Each row and container is shown only when its feature flag or numbered page is enabled
        // in AppUtils.
        dialogContent.findViewById(IdRes.searchFilterContainer).setVisibility(AppUtils.isSearchFilterSupported(getContext()) ? View.VISIBLE : View.GONE);
        dialogContent.findViewById(IdRes.categoriesRow).setVisibility(AppUtils.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
        firstBookmarkRow.setVisibility(AppUtils.isPageVisible(getContext(), 3) ? View.VISIBLE : View.GONE);
        bookmarksMenuAnchor.setVisibility(AppUtils.isPageVisible(getContext(), 5) ? View.VISIBLE : View.GONE);
        historyMenuAnchor.setVisibility(AppUtils.isPageVisible(getContext(), 2) ? View.VISIBLE : View.GONE);
        categoryRow.setVisibility(AppUtils.isPageVisible(getContext(), 8) ? View.VISIBLE : View.GONE);

        // The master box gets no checked listener, so changing it never fires onCheckedChanged;
        // only the five children do.
        secondBookmarkCheck.setOnCheckedChangeListener(this);
        thirdBookmarkCheck.setOnCheckedChangeListener(this);
        otherCheck.setOnCheckedChangeListener(this);
        firstBookmarkCheck.setOnCheckedChangeListener(this);
        categoryCheck.setOnCheckedChangeListener(this);

        // Registry values are loaded only on a fresh start, so restored selections are not
        // replaced by stored filters.
        if(savedInstanceState==null) {
            loadSettings();
        }
        // Labels are drawn after restore or load so they show the current lists and period; the
        // categories label is drawn only in category mode because categories is null otherwise.
        updateHistoryLabel();
        updateBookmarksLabel();

        if(AppUtils.isCategoryModeEnabled(getContext())) {
            updateCategoriesLabel();
        }

        // Matches the condition under which persistFilters saves a KeyboardFilter, so the history
        // checkbox is visible exactly when it has an effect.
        startPositionContainer.setVisibility(!AppUtils.isSearchKeyboardSupported(getContext()) ? View.GONE : View.VISIBLE);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogContent);
        dialog.setCanceledOnTouchOutside(true);
        // The layout is set after setContentView so the window fills the screen instead of
        // wrapping its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Each boxed Integer is cast back to int, so [7, 9] is stored as int[]{7, 9}. The period is
     * stored by enum name so that valueOf can read it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int[] selectedBookmarks = new int[selectedBookmarkIds.size()];
        for(int i=0; i<selectedBookmarkIds.size(); ++i){
            selectedBookmarks[i] = (int)selectedBookmarkIds.get(i);
        }
        int[] selectedCategories = new int[selectedCategoryIds.size()];
        for (int i = 0; i < selectedCategoryIds.size(); ++i) {
            selectedCategories[i] = (int) selectedCategoryIds.get(i);
        }
        outState.putIntArray("selected_bookmarks", selectedBookmarks);
        outState.putIntArray("selected_categories", selectedCategories);
        outState.putString("selected_history", historyPeriod.toString());
    }

    /**
     * Takes no arguments; the listener must be set through setListener and is not saved, so a
     * recreated fragment has none until it is set again.
     */
    public static SearchFilterDialogFragment newInstance(){

        return new SearchFilterDialogFragment();
    }

    /**
     * The bookmarks and categories rows are also the popup anchors, so a tap on either opens its
     * menu.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == IdRes.resetButton) {
            resetSettings();
        }
        else if(v.getId() == IdRes.saveButton) {
            saveSettings();
        }
        else if(v.getId() == IdRes.cancelButton) {
            cancelDialog();
        }
        else if(v.getId() == IdRes.allRow) {
            // childChangesClearAll is false while the children are set to match, so onCheckedChanged
            // does not uncheck "all" during this cascade. It goes back to true afterwards, so a
            // later single uncheck clears "all" again.
            allBookmarksCheck.setChecked(!allBookmarksCheck.isChecked());
            childChangesClearAll = false;
            firstBookmarkCheck.setChecked(allBookmarksCheck.isChecked());
            secondBookmarkCheck.setChecked(allBookmarksCheck.isChecked());
            thirdBookmarkCheck.setChecked(allBookmarksCheck.isChecked());
            categoryCheck.setChecked(allBookmarksCheck.isChecked());
            otherCheck.setChecked(allBookmarksCheck.isChecked());
            childChangesClearAll = true;
        }
        else if(v.getId() == IdRes.firstBookmarkRow) {
            // Toggling a single child fires onCheckedChanged, which unchecks the master box.
            firstBookmarkCheck.setChecked(!firstBookmarkCheck.isChecked());
        }
        else if(v.getId()== IdRes.categoryRow) {
            categoryCheck.setChecked(!categoryCheck.isChecked());
        }
        else if(v.getId() == IdRes.historyRow){
            showHistoryMenu();
        }
        else if(v.getId() == IdRes.bookmarksRow){
            showBookmarksMenu();
        }
        else if(v.getId() == IdRes.categoriesRow) {
            showCategoriesMenu();
        }
    }

    /**
     * Any real change to a child, whether checked or unchecked, clears "all" unless the allRow
     * cascade is running. For example, with everything checked, tapping the first row unchecks
     * that box and the master box. setChecked with an unchanged value does not call this.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(childChangesClearAll) allBookmarksCheck.setChecked(false);
    }

    /**
     * Replaces any earlier listener; pass null to stop callbacks.
     */
    public void setListener(SearchSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Logs the cancel and closes without touching the registry or calling the listener, so
     * settings stay as they were before the dialog opened.
     */
    public void cancelDialog(){
        Analytics.log(Analytics.AnalyticsScreen.SEARCH_SETTINGS, Action.CANCEL,getContext());
        super.dismiss();
    }
}
