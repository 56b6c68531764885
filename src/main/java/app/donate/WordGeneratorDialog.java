/*
 * Builds a full-screen dialog where the user chooses which sources (all, favorites, bookmarks,
 * history, notes, categories) should feed the generator, and stores that choice in the static
 * SearchFilters as MANUAL-mode filters. On first creation the checkboxes and id lists are filled
 * from the current SearchFilters state, or in AUTO mode from the last source recorded by AppUtils.
 * When the dialog is re-created, they come from the saved bundle instead. Row clicks toggle
 * checkboxes or open popup menus that edit selectedBookmarkIds, selectedCategoryIds and
 * historyPeriod, and every edit refreshes the matching summary label. Apply rejects a selection
 * with no visible source, then resets SearchFilters, adds one filter per chosen source and
 * dismisses; cancel only logs and dismisses.
 */
package app.donate;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import analytics.Analytics;
import app.dictionary.BaseScreen;
import app.dictionary.CategoryInfo;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;

import bookmark.ThreadItem;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.SearchFilters;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for row and button clicks and for changes to the five source
 * checkboxes, so onClick and onCheckedChanged hold all of its interaction logic.
 */
public class WordGeneratorDialog extends androidx.fragment.app.DialogFragment implements android.view.View.OnClickListener, android.widget.CompoundButton.OnCheckedChangeListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate; the item id is stored as an
     * int and the generator type as its enum name.
     */
    public static String ARG_ITEM_ID = "item_key_id";
    public static String ARG_ACTION_TYPE= "action_type";
    /**
     * Chosen history range; it starts at ALL and is changed by the history popup, by
     * restoreSelection from an existing HistoryFilter, or from the saved bundle.
     */
    private SearchFilters.HistoryPeriod historyPeriod = SearchFilters.HistoryPeriod.ALL;
    /**
     * Raw list of ThreadItem loaded once in onCreate; it supplies both the bookmark popup entries
     * and the titles in the bookmark summary.
     */
    List bookmarks;
    /**
     * Filled only when category mode is on, otherwise it stays null; the category row is hidden in
     * that case, so the menu and summary that read it are not reached from the row.
     */
    List categories;
    View allRow;
    View favoriteRow;
    View historyRow;
    View bookmarkRow;
    View noteRow;
    View categoryRow;
    CheckBox allCheckBox;
    CheckBox favoriteCheckBox;
    CheckBox bookmarkCheckBox;
    CheckBox historyCheckBox;
    CheckBox noteCheckBox;
    CheckBox categoryCheckBox;

    TextView historyText;
    TextView bookmarkText;
    TextView categoryText;
    TextView noteText;
    PopupMenu historyMenu;
    PopupMenu bookmarkMenu;
    PopupMenu categoryMenu;

    AppDatabaseHelper dataHelper;
    GeneratorType generatorType;
    /**
     * Boxed Integer ids of the chosen bookmarks, where -1 means every bookmark; the popup never
     * leaves it empty because it puts -1 back once the last id is removed.
     */
    List selectedBookmarkIds;
    List selectedCategoryIds;
    int itemId;
    BaseScreen listener;
    boolean childChangesClearAll = true;



    /**
     * Passed through the arguments bundle by name, so renaming a constant breaks dialogs
     * re-created from saved state.
     */
    public enum GeneratorType {
        TYPE_RANDOM, TYPE_PREVIOUS, TYPE_NEXT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dataHelper = AppDatabaseHelper.getInstance(getActivity(), null);
        bookmarks = dataHelper.getAllBookmarks();
        // Only sub-categories of the CategoryInfo singleton are offered, and only in category
        // mode.
        if(AppUtils.isCategoryModeEnabled(getContext())) categories = dataHelper.getSubCategories(CategoryInfo.getInstance());
        selectedBookmarkIds = new ArrayList();
        // Seeds the default "all bookmarks" selection; onCreateDialog or restoreSelection may
        // replace it later, since both run after onCreate.
        selectedBookmarkIds.add(-1);
        selectedCategoryIds = new ArrayList();
        selectedCategoryIds.add(-1);

        if(this.getArguments() != null){
            // newInstance stores type.toString(), which for this enum is the constant name, so
            // valueOf maps it back; a dialog built without newInstance keeps generatorType null
            // and itemId 0.
            generatorType = GeneratorType.valueOf(this.getArguments().getString(ARG_ACTION_TYPE));
            itemId = this.getArguments().getInt(ARG_ITEM_ID);
        }

        // Logs an OPEN event on every onCreate, including re-creation after a configuration
        // change.
        Analytics.log(Analytics.AnalyticsScreen.WORD_GENERATOR, Analytics.Action.OPEN, getContext());
        super.onCreate(savedInstanceState);
    }

    public static WordGeneratorDialog newInstance(int itemId, GeneratorType type){
        WordGeneratorDialog dialog = new WordGeneratorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putString(ARG_ACTION_TYPE, type.toString());
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes priority over SearchFilters: the lists seeded in onCreate are replaced
        // only when the bundle holds an array, so a missing key keeps the -1 default.
        if (savedInstanceState != null) {
            historyPeriod = SearchFilters.HistoryPeriod.valueOf(savedInstanceState.getString("selected_history"));
            int[] ids = savedInstanceState.getIntArray("selected_bookmarks");

            if (ids != null) {
                selectedBookmarkIds.clear();
                for (int i : ids) {
                    selectedBookmarkIds.add(i);
                }
            }

            ids = savedInstanceState.getIntArray("selected_categories");
            if (ids != null) {
                selectedCategoryIds.clear();
                for (int i : ids) {
                    selectedCategoryIds.add(i);
                }
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(LayoutRes.layout_word_generator, null);
        // The hosting activity must be a BaseScreen; any other host makes this cast throw
        // ClassCastException.
        listener = (BaseScreen)getActivity();
        allRow =  dialogView.findViewById(IdRes.all_row);
        favoriteRow =  dialogView.findViewById(IdRes.favorite_row);
        bookmarkRow =  dialogView.findViewById(IdRes.bookmark_row);
        historyRow =  dialogView.findViewById(IdRes.history_row);
        noteRow =  dialogView.findViewById(IdRes.note_row);
        categoryRow =  dialogView.findViewById(IdRes.category_row);

        allRow.setOnClickListener(this);
        favoriteRow.setOnClickListener(this);
        bookmarkRow.setOnClickListener(this);
        historyRow.setOnClickListener(this);
        noteRow.setOnClickListener(this);
        categoryRow.setOnClickListener(this);

        allCheckBox = dialogView.findViewById(IdRes.all_check_box);
        favoriteCheckBox = dialogView.findViewById(IdRes.favorite_check_box);
        historyCheckBox = dialogView.findViewById(IdRes.history_check_box);
        bookmarkCheckBox = dialogView.findViewById(IdRes.bookmark_check_box);
        noteCheckBox = dialogView.findViewById(IdRes.note_check_box);
        categoryCheckBox = dialogView.findViewById(IdRes.category_check_box);

        historyText = (TextView)dialogView.findViewById(IdRes.history_text);
        bookmarkText = (TextView)dialogView.findViewById(IdRes.bookmark_text);
        categoryText = (TextView)dialogView.findViewById(IdRes.category_text);
        noteText = (TextView)dialogView.findViewById(IdRes.note_text);

        dialogView.findViewById(IdRes.button_cancel).setOnClickListener(this);
        dialogView.findViewById(IdRes.button_apply).setOnClickListener(this);
        // Each row is shown only if its page is visible, using the same page numbers that
        // applySelection and restoreSelection pair with the same source (3 favorites, 5 bookmarks,
        // 2 history, 8 notes).
        dialogView.findViewById(IdRes.category_row).setVisibility(AppUtils.isCategoryModeEnabled(getContext()) ? View.VISIBLE:View.GONE);
        favoriteRow.setVisibility(AppUtils.isPageVisible(getContext(), 3)? View.VISIBLE:View.GONE);
        bookmarkRow.setVisibility(AppUtils.isPageVisible(getContext(), 5)? View.VISIBLE:View.GONE);
        historyRow.setVisibility(AppUtils.isPageVisible(getContext(), 2)? View.VISIBLE:View.GONE);
        noteRow.setVisibility(AppUtils.isPageVisible(getContext(), 8)? View.VISIBLE:View.GONE);
        // The "all" checkbox gets no change listener; the all row sets it directly, and
        // onCheckedChanged only ever clears it.
        bookmarkCheckBox.setOnCheckedChangeListener(this);
        historyCheckBox.setOnCheckedChangeListener(this);
        categoryCheckBox.setOnCheckedChangeListener(this);
        favoriteCheckBox.setOnCheckedChangeListener(this);
        noteCheckBox.setOnCheckedChangeListener(this);

        // Runs after the listeners are attached, so checking a source box here also clears "all"
        // through onCheckedChanged; it is skipped on re-creation so the saved lists are not
        // overwritten.
        if(savedInstanceState == null) restoreSelection();
        // The labels are refreshed after any restore so they describe the restored period and ids
        // rather than the defaults.
        updateHistoryText();
        updateBookmarkText();
        if(AppUtils.isCategoryModeEnabled(getContext()))updateCategoryText();

        Dialog generatorDialog = new Dialog(getActivity());
        generatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        generatorDialog.setContentView(dialogView);
        generatorDialog.setCanceledOnTouchOutside(true);
        // The layout is set after setContentView so the dialog window fills the screen instead of
        // wrapping its content.
        generatorDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        return generatorDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id lists are copied into int arrays because the bundle stores int[]; each element is
        // unboxed from Integer, and onCreateDialog reads the arrays back under the same keys.
        int[] selectedBookmarkIdsArray = new int[selectedBookmarkIds.size()];
        int[] selectedCategoryIdsArray = new int[selectedCategoryIds.size()];
        for(int i=0;i<selectedBookmarkIds.size();i++)
            selectedBookmarkIdsArray[i] = (int)selectedBookmarkIds.get(i);
        for(int i=0;i<selectedCategoryIds.size();i++)
            selectedCategoryIdsArray[i] = (int)selectedCategoryIds.get(i);

        outState.putIntArray("selected_bookmarks", selectedBookmarkIdsArray);
        outState.putIntArray("selected_categories", selectedCategoryIdsArray);
        outState.putString("selected_history", historyPeriod.toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While childChangesClearAll is true, any change to a source checkbox clears "all". The
        // "all" row sets it to false while it mirrors its own state onto the other boxes, so that
        // mirroring does not uncheck "all" again.
        if(childChangesClearAll) allCheckBox.setChecked(false);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == IdRes.button_apply){
            applySelection();
        }
        else if(view.getId() == IdRes.button_cancel){
            cancelSelection();
        }
        else if(view.getId() == IdRes.all_row){
            // Toggles "all" first, then copies its new state onto every source box with
            // childChangesClearAll off, so checking "all" checks every source and unchecking it
            // clears them all.
            allCheckBox.setChecked(!allCheckBox.isChecked());
            childChangesClearAll = false;
            favoriteCheckBox.setChecked(allCheckBox.isChecked());
            bookmarkCheckBox.setChecked(allCheckBox.isChecked());
            historyCheckBox.setChecked(allCheckBox.isChecked());
            noteCheckBox.setChecked(allCheckBox.isChecked());
            categoryCheckBox.setChecked(allCheckBox.isChecked());
            childChangesClearAll = true;
        }
        // Favorite and note rows just toggle their checkbox, while history, bookmark and category
        // rows open a popup; the checkbox of those three is changed only by tapping the box itself
        // or by the all row.
        if(view.getId() == IdRes.favorite_row){
            favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked());
        }
        else if(view.getId() == IdRes.note_row){
            noteCheckBox.setChecked(!noteCheckBox.isChecked());
        }
        else if(view.getId() == IdRes.history_row){
            showHistoryMenu();
        }
        else if(view.getId() == IdRes.bookmark_row){
            showBookmarkMenu();
        }
        else if(view.getId() == IdRes.category_row){
            showCategoryMenu();
        }
    }

    public void cancelSelection(){
        Analytics.log(Analytics.AnalyticsScreen.WORD_GENERATOR, Analytics.Action.CANCEL, getContext());
        // Dismissal is skipped when the activity is gone or finishing, and any exception thrown by
        // dismiss is swallowed so a late tap cannot crash the screen.
        if (getActivity() !=null && !getActivity().isFinishing()) {
            try{
                dismiss();
            }
            catch(Exception e){

            }
        }
    }

    private void applySelection(){
        // A source counts only when its row is visible and its box is checked, so a box that "all"
        // checked on a hidden row does not satisfy this test; with nothing counted, a toast is
        // shown and the dialog stays open.
        if(!allCheckBox.isChecked() && !(AppUtils.isPageVisible(getContext(), 3) && favoriteCheckBox.isChecked())
                && !(AppUtils.isPageVisible(getContext(), 5) && bookmarkCheckBox.isChecked())
                && !(AppUtils.isPageVisible(getContext(), 2) && historyCheckBox.isChecked())
                && !(AppUtils.isPageVisible(getContext(), 8) && noteCheckBox.isChecked())
                && !(AppUtils.isCategoryModeEnabled(getContext()) && categoryCheckBox.isChecked())){
            Toast.makeText(getContext(), StringIds.no_source_selected, Toast.LENGTH_SHORT).show();
            return;}
        // Earlier filters are cleared before the mode is set and the new ones are added, so the
        // result holds exactly this selection.
        SearchFilters.reset();
        SearchFilters.setMode(SearchFilters.SearchMode.MANUAL);
        // A checked "all" adds the single ALL filter and ignores every other box and list.
        if(allCheckBox.isChecked()){
            SearchFilters.addFilter(new SearchFilters.SearchFilter(SearchFilters.FilterType.ALL));
        }
        else{
            if(AppUtils.isPageVisible(getContext(), 3) && favoriteCheckBox.isChecked()) SearchFilters.addFilter(new SearchFilters.SearchFilter(SearchFilters.FilterType.FAVORITE));
            if(AppUtils.isPageVisible(getContext(), 8) && noteCheckBox.isChecked()) SearchFilters.addFilter(new SearchFilters.SearchFilter(SearchFilters.FilterType.NOTE));
            if(AppUtils.isPageVisible(getContext(), 5) && bookmarkCheckBox.isChecked()) {
                SearchFilters.BookmarkFilter bookmarkFilter = new SearchFilters.BookmarkFilter(SearchFilters.FilterType.BOOKMARK);
                // The filter holds this same list object rather than a copy, so later edits to
                // selectedBookmarkIds would show up in the stored filter.
                bookmarkFilter.bookmarkIds = selectedBookmarkIds;
                SearchFilters.addFilter(bookmarkFilter);
            }
            if(AppUtils.isPageVisible(getContext(), 2) && historyCheckBox.isChecked()){
                SearchFilters.HistoryFilter historyFilter = new SearchFilters.HistoryFilter();
                historyFilter.period = historyPeriod;
                SearchFilters.addFilter(historyFilter);
            }
            if(AppUtils.isCategoryModeEnabled(getContext()) && categoryCheckBox.isChecked()){
                // Categories reuse the BookmarkFilter type with the CATEGORY filter type, carrying
                // the chosen category ids in its bookmarkIds field.
                SearchFilters.BookmarkFilter categoryFilter = new SearchFilters.BookmarkFilter(SearchFilters.FilterType.CATEGORY);
                categoryFilter.bookmarkIds = selectedCategoryIds;
                SearchFilters.addFilter(categoryFilter);
            }
        }
        Analytics.log(Analytics.AnalyticsScreen.WORD_GENERATOR, Analytics.Action.SAVE, getContext());
        if (getActivity() != null && !getActivity().isFinishing()) {
            try{
                dismiss();
            }
            catch(Exception e){

            }
        }
    }

    private void showHistoryMenu(){
        if(historyMenu == null){
            // The popup is built once and then reused; later calls only refresh which item is
            // checked before showing it.
            historyMenu = new PopupMenu(getActivity(), historyRow);
            historyMenu.getMenuInflater().inflate(MenuRes.historyPeriodPopup, historyMenu.getMenu());
            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each item maps to one period; an id outside the four listed leaves
                    // historyPeriod unchanged but still updates the label and closes the menu.
                    item.setChecked(true);
                    if(item.getItemId() == IdRes.historyDayItem){ historyPeriod = SearchFilters.HistoryPeriod.DAY;
                    }else if(item.getItemId() == IdRes.historyWeekItem){ historyPeriod = SearchFilters.HistoryPeriod.WEEK;
                    }else if(item.getItemId() == IdRes.historyMonthItem){ historyPeriod = SearchFilters.HistoryPeriod.MONTH;
                    }else if(item.getItemId() == IdRes.historyAllItem){ historyPeriod = SearchFilters.HistoryPeriod.ALL;}
                    updateHistoryText();
                    historyMenu.dismiss();
                    return true;
                }
            });
        }
        // Re-marks the item that matches the current period, since the period may have changed
        // through restore or the bundle after the menu was built.
        for(int i=0;i<historyMenu.getMenu().size();i++) {
            MenuItem item = historyMenu.getMenu().getItem(i);
            if(historyPeriod == SearchFilters.HistoryPeriod.DAY && item.getItemId() == IdRes.historyDayItem) item.setChecked(true);
            else if(historyPeriod == SearchFilters.HistoryPeriod.WEEK && item.getItemId() == IdRes.historyWeekItem) item.setChecked(true);
            else if(historyPeriod == SearchFilters.HistoryPeriod.MONTH && item.getItemId() == IdRes.historyMonthItem) item.setChecked(true);
            else if(historyPeriod == SearchFilters.HistoryPeriod.ALL && item.getItemId() == IdRes.historyAllItem) item.setChecked(true);
        }
        historyMenu.show();
    }
    private void showBookmarkMenu(){
        if(bookmarkMenu == null){
            bookmarkMenu = new PopupMenu(getActivity(), bookmarkRow);
            bookmarkMenu.getMenuInflater().inflate(MenuRes.multiSelectPopup, bookmarkMenu.getMenu());
            // the entry with id -1 stands for "all"
            bookmarkMenu.getMenu().add(IdRes.multiSelectGroup,-1, 1, StringIds.all_items);
            // Each bookmark becomes a menu item whose item id is the bookmark id, so a click hands
            // back the id that goes into selectedBookmarkIds.
            for(ThreadItem item:(List<ThreadItem>)bookmarks){
                bookmarkMenu.getMenu().add(IdRes.multiSelectGroup,item.id, 1, item.title);
            }
            // Making the group checkable but not exclusive gives the items checkbox behavior, so
            // several bookmarks can be ticked together.
            bookmarkMenu.getMenu().setGroupCheckable(IdRes.multiSelectGroup, true, false);
            bookmarkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toggles the item, then keeps -1 and real ids exclusive. Example: with [-1],
                    // ticking bookmark 7 removes -1 and gives [7]; ticking "all" clears to [-1];
                    // unticking 7 from [7] leaves [] and -1 is added back.
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()){
                        if(item.getItemId() == -1){
                            selectedBookmarkIds.clear();
                        }
                        else{
                            // indexOf yields a position and remove(int) removes by position;
                            // passing the id to remove directly would be read as an index rather
                            // than a value.
                            int index = selectedBookmarkIds.indexOf(-1);
                            if(index > -1) selectedBookmarkIds.remove(index);
                        }
                        selectedBookmarkIds.add(item.getItemId());
                    }
                    else{
                        int index = selectedBookmarkIds.indexOf(item.getItemId());
                        if(index > -1) selectedBookmarkIds.remove(index);
                        // An empty selection falls back to "all", so unticking the "all" entry
                        // itself ends with [-1] again.
                        if(selectedBookmarkIds.size() == 0) selectedBookmarkIds.add(-1);
                    }

                    updateBookmarkText();
                    bookmarkMenu.dismiss();
                    return true;
                }
            });
        }
        // Checked marks are rebuilt from the list each time the menu opens, because the menu
        // toggle and later list edits can leave them out of step.
        for(int i=0;i<bookmarkMenu.getMenu().size();i++) {
            MenuItem item = bookmarkMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarkIds.contains(item.getItemId()));
        }
        bookmarkMenu.show();
    }
    /**
     * Uses the same -1 rule and toggle logic as the bookmark popup, applied to selectedCategoryIds
     * and the categories list.
     */
    private void showCategoryMenu(){
        if(categoryMenu == null){
            categoryMenu = new PopupMenu(getActivity(), categoryRow);
            categoryMenu.getMenuInflater().inflate(MenuRes.multiSelectPopup, categoryMenu.getMenu());
            categoryMenu.getMenu().add(IdRes.multiSelectGroup,-1, 1, StringIds.all_items);
            for(CategoryInfo item:(List<CategoryInfo>)categories){
                categoryMenu.getMenu().add(IdRes.multiSelectGroup,item.id, 1, item.title);
            }
            categoryMenu.getMenu().setGroupCheckable(IdRes.multiSelectGroup, true, false);
            categoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()){
                        if(item.getItemId() == -1){
                            selectedCategoryIds.clear();
                        }
                        else{
                            int index = selectedCategoryIds.indexOf(-1);
                            if(index > -1) selectedCategoryIds.remove(index);
                        }
                        selectedCategoryIds.add(item.getItemId());
                    }
                    else{
                        int index = selectedCategoryIds.indexOf(item.getItemId());
                        if(index > -1) selectedCategoryIds.remove(index);
                        if(selectedCategoryIds.size() == 0) selectedCategoryIds.add(-1);
                    }
                    updateCategoryText();
                    categoryMenu.dismiss();
                    return true;
                }
            });
        }
        for(int i=0;i<categoryMenu.getMenu().size();i++) {
            MenuItem item = categoryMenu.getMenu().getItem(i);
            item.setChecked(selectedCategoryIds.contains(item.getItemId()));
        }
        categoryMenu.show();
    }


    private void updateHistoryText(){
        // HOUR gets its own label although this menu cannot choose it; such a period can only come
        // from a restored HistoryFilter or the bundle, and ALL or any unlisted period shows "all
        // time".
        if(historyPeriod == SearchFilters.HistoryPeriod.HOUR){
            historyText.setText(StringIds.lastHour);
        }
        else if(historyPeriod == SearchFilters.HistoryPeriod.DAY){
            historyText.setText(StringIds.history_last_day);
        }
        else if(historyPeriod == SearchFilters.HistoryPeriod.WEEK){
            historyText.setText(StringIds.history_last_week);
        }
        else if(historyPeriod == SearchFilters.HistoryPeriod.MONTH){
            historyText.setText(StringIds.history_last_month);
        }
        else{
            historyText.setText(StringIds.allTime);
        }
    }
    private void updateCategoryText(){
        // An empty list shows "none selected", -1 shows "all items", and otherwise the titles of
        // the matching categories are joined in the order of the categories list.
        if(selectedCategoryIds.size() == 0){
            categoryText.setText(StringIds.none_selected);
        }
        else if(selectedCategoryIds.contains(-1)){
            categoryText.setText(StringIds.all_items);
        }
        else{
            List titles = new ArrayList();
            for(CategoryInfo item:(List<CategoryInfo>)categories){
                if(selectedCategoryIds.contains(item.id)){
                    titles.add(item.title);
                }
            }
            // Ids that match no loaded category produce no titles, and that case is shown as "none
            // selected".
            if(titles.size() == 0)
                categoryText.setText(StringIds.none_selected);
            else
                categoryText.setText(TextUtils.join(", ", titles));
        }
    }
    private void updateBookmarkText(){
        if(selectedBookmarkIds.size() == 0){
            bookmarkText.setText(StringIds.none_selected);
        }
        else if(selectedBookmarkIds.contains(-1)){
            bookmarkText.setText(StringIds.all_items);
        }
        else{
            // Titles follow the order of the bookmarks list, not the order of selection. Example:
            // ids [9, 4] with bookmarks 4 "A" and 9 "B" display "A, B".
            List titles = new ArrayList();
            for(ThreadItem item:(List<ThreadItem>)bookmarks){
                if(selectedBookmarkIds.contains(item.id)){
                    titles.add(item.title);
                }
            }
            if(titles.size() == 0) bookmarkText.setText(StringIds.none_selected);
            else bookmarkText.setText(TextUtils.join(", ", titles));
        }
    }
    private void restoreSelection(){
        // In AUTO mode only the single last-used source is pre-checked; an unknown source value,
        // or value 1 without category mode, falls back to "all".
        if(SearchFilters.mode == SearchFilters.SearchMode.AUTO){
            int lastSource = AppUtils.getLastDescriptionSource(getContext());
            if(lastSource == 3){
                favoriteCheckBox.setChecked(true);
            }
            else if(lastSource == 2){
                historyCheckBox.setChecked(true);
            }
            else if(lastSource == 5){
                bookmarkCheckBox.setChecked(true);
                // A stored bookmark id above -1 narrows the selection to that one bookmark;
                // otherwise the default [-1] stays.
                if(AppUtils.getLastBookmarkSource(getContext()) > -1) {
                    selectedBookmarkIds.clear();
                    selectedBookmarkIds.add(AppUtils.getLastBookmarkSource(getContext()));
                }
            }
            else if(lastSource == 8){
                noteCheckBox.setChecked(true);
            }
            else if(lastSource == 1){
                if(AppUtils.isCategoryModeEnabled(getContext())){
                    categoryCheckBox.setChecked(true);
                    AppUtils.getLastCategorySource(getContext());
                }
                else{
                    allCheckBox.setChecked(true);
                }
            }
            else{
                allCheckBox.setChecked(true);
            }
        }
        else if(SearchFilters.mode == SearchFilters.SearchMode.MANUAL){
            // Each filter is looked up with indexOf and a new SearchFilter of that type, so the
            // match depends on SearchFilter's equals; the bookmark, history and category results
            // are cast to the subclasses applySelection stores for them.
            int index = SearchFilters.filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.ALL));
            SearchFilters.SearchFilter fAll = index > -1?(SearchFilters.SearchFilter)SearchFilters.filters.get(index):null;
            index =SearchFilters.filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.FAVORITE));
            SearchFilters.SearchFilter fFavorite =  index > -1?(SearchFilters.SearchFilter)SearchFilters.filters.get(index):null;
            index = SearchFilters.filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.BOOKMARK));
            SearchFilters.BookmarkFilter fBookmark = index > -1?(SearchFilters.BookmarkFilter)SearchFilters.filters.get(index):null;
            index = SearchFilters.filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.HISTORY));
            SearchFilters.HistoryFilter fHistory = index > -1?(SearchFilters.HistoryFilter)SearchFilters.filters.get(index):null;
            index = SearchFilters.filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.NOTE));
            SearchFilters.SearchFilter fNote = index > -1?(SearchFilters.SearchFilter)SearchFilters.filters.get(index):null;
            index = SearchFilters.filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.CATEGORY));
            SearchFilters.BookmarkFilter fCategory = index > -1?(SearchFilters.BookmarkFilter)SearchFilters.filters.get(index):null;

            // An ALL filter checks only the "all" box and skips the per-source filters, matching
            // how applySelection writes ALL alone.
            if(fAll != null) allCheckBox.setChecked(true);
            else {
                if (fFavorite != null) favoriteCheckBox.setChecked(true);
                if (fNote != null) noteCheckBox.setChecked(true);
                if (fHistory != null) {
                    historyCheckBox.setChecked(true);
                    historyPeriod = fHistory.period;
                }
                if (fBookmark != null) {
                    bookmarkCheckBox.setChecked(true);
                    selectedBookmarkIds.clear();
                    // A null id list or one containing -1 restores the "all" choice; other ids are
                    // copied in, so an empty stored list leaves the selection empty and the label
                    // shows "none selected".
                    if(fBookmark.bookmarkIds == null) {
                        selectedBookmarkIds.add(-1);
                    }
                    else if (fBookmark.bookmarkIds.indexOf(-1) > -1) {
                        selectedBookmarkIds.add(-1);
                    }
                    else {
                        selectedBookmarkIds.addAll(fBookmark.bookmarkIds);
                    }
                }
                if (fCategory != null) {
                    categoryCheckBox.setChecked(true);
                    selectedCategoryIds.clear();
                    if(fCategory.bookmarkIds == null) {
                        selectedCategoryIds.add(-1);
                    }
                    else if (fCategory.bookmarkIds.indexOf(-1) > -1) {
                        selectedCategoryIds.add(-1);
                    }
                    else {
                        for (int i : (List<Integer>) fCategory.bookmarkIds) {
                            selectedCategoryIds.add(i);
                        }
                    }
                }
            }
        }
    }
}
