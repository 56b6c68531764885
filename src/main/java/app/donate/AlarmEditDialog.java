/*
 * Lets the user create a new alarm or edit a stored one by choosing a time, repeat days, a title
 * and a word source (random, favorites, bookmarks or history), then passes the result to
 * AlarmController. newInstance puts an item id and action type into the arguments. onCreate reads
 * them, loads the edited AlarmItem and the counts, bookmark list and category list the form needs,
 * and onCreateDialog builds the views from that data. The source spinner decides which panels are
 * shown, and both selectable lists keep a synthetic "all" row at position 0. saveAlarm validates
 * the form, then adds or updates the alarm and tells the Listener.
 */
package app.donate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.dpro.widgets.WeekdaysPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.quiz.review.TrainingSetupDialog;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import bookmark.BookmarkAdapter;
import bookmark.ThreadItem;

public class AlarmEditDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, BookmarkAdapter.SelectionListener {

    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    public static String ARG_ITEM_KEY_ID = "item_key_id";
    public static String ARG_ACTION_TYPE = "action_type";
    /**
     * Action types passed to newInstance. The delete button shows for any type other than
     * TYPE_NEW, and TYPE_EDIT is the only type that loads a stored alarm.
     */
    public static int TYPE_NEW = 2;
    public static int TYPE_EDIT = 1;

    ImageView closeButton;
    TimePicker timePicker;
    AppCompatSpinner sourceSpinner;
    AppCompatSpinner languageSpinner;
    EditText titleEdit;
    WeekdaysPicker daysPicker;

    View bookmarkPanel;
    View favoritePanel;
    View historyPanel;
    View randomPanel;
    View randomCategoryPanel;

    RecyclerView bookmarkList;
    RecyclerView categoryList;
    AppCompatSpinner secondarySpinner;
    BookmarkAdapter bookmarkAdapter;
    BookmarkAdapter categoryAdapter;
    /**
     * Bookmark rows as ThreadItem, with a synthetic "all" row of id 0 at index 0; filled in
     * onCreate before bookmarkAdapter is built over this same list.
     */
    List bookmarks;
    /**
     * CategoryInfo rows with an "all" row of id 0 first; stays null unless category mode is
     * enabled, and each reader checks that mode before using it.
     */
    List categories;
    AppDatabaseHelper repository;
    AlarmController alarmController;

    int actionType;
    int itemId;
    /**
     * Item counts for the favorite and history sources, loaded once in onCreate; saveAlarm uses
     * them to reject a source that has nothing in it.
     */
    int favoriteCount = 0;
    int historyCount = 0;

    /**
     * The stored alarm being edited, set in onCreate only for TYPE_EDIT.
     */
    AlarmItem alarmItem;
    long openedAt;

    /**
     * Optional callback told after a delete, update or create; each call site checks for null, so
     * the dialog also works without one.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener{
        void onAlarmUpdated();
        void onAlarmCreated();
        void onAlarmDeleted();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Builds the dialog with its arguments; for a new alarm the item id is stored but not read,
     * since only TYPE_EDIT looks the item up.
     */
    public static AlarmEditDialog newInstance(int itemId, int actionType) {
        AlarmEditDialog dialog = new AlarmEditDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ITEM_KEY_ID, itemId);
        bundle.putInt(ARG_ACTION_TYPE, actionType);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The form's data is loaded here, before any view exists, because onCreateDialog and the
        // setup methods read alarmItem, bookmarks, categories and the counts directly.
        repository = AppDatabaseHelper.getInstance(getActivity(), null);
        alarmController = new AlarmController(getActivity());

        if (getArguments() != null) {
            itemId = getArguments().getInt(ARG_ITEM_KEY_ID);
            actionType = getArguments().getInt(ARG_ACTION_TYPE);
        }
        if (actionType == TYPE_EDIT) {
            alarmItem = alarmController.getAlarmItem(itemId);
        }

        openedAt = System.currentTimeMillis();
        loadFavoriteCount();
        loadBookmarks();
        loadHistoryCount();
        loadCategories();
        super.onCreate(savedInstanceState);
    }

    private void loadCategories() {
        if (!AppUtils.isCategoryModeEnabled(getContext())) {
            return;
        }

        categories = repository.getSubCategories(CategoryInfo.getInstance());
        //insert "all" item at top, it has id=0 which actually categoryId is not valid, is only needed for displaying purpose.
        CategoryInfo allCategory = new CategoryInfo();
        allCategory.title = getString(StringIds.all);
        allCategory.id = 0;

        // The "all" row's count is the sum over the real categories, so selected counts of 3 and 5
        // give 8. It is inserted at index 0 so its position matches the id 0 that the selection
        // code treats as "all".
        int selectedCount = 0;
        for (DictItem item : (List<DictItem>) categories) {
            CategoryInfo cat = (CategoryInfo) item;
            selectedCount += cat.selectedCount;
        }
        allCategory.selectedCount = selectedCount;

        categories.add(0, allCategory);
    }

    private void loadFavoriteCount() {
        // Only the size of the returned favorite id list is kept.
        favoriteCount = repository.getFavoriteItemIds(0, 0).size();
    }

    private void loadHistoryCount() {
        historyCount = repository.countNewItems(0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because it becomes the content view of the plain Dialog built
        // at the end of this method.
        View contentView = getActivity().getLayoutInflater().inflate(LayoutRes.alarmEditDialog, null);

        closeButton = contentView.findViewById(IdRes.closeButton);
        timePicker = contentView.findViewById(IdRes.timePicker);
        sourceSpinner = contentView.findViewById(IdRes.sourceSpinner);
        titleEdit = contentView.findViewById(IdRes.titleEdit);
        daysPicker = contentView.findViewById(IdRes.daysPicker);
        bookmarkPanel = contentView.findViewById(IdRes.bookmarkPanel);
        favoritePanel = contentView.findViewById(IdRes.favoritePanel);
        historyPanel = contentView.findViewById(IdRes.historyPanel);
        secondarySpinner = contentView.findViewById(IdRes.secondarySpinner);
        bookmarkList = contentView.findViewById(IdRes.bookmarkList);
        randomPanel = contentView.findViewById(IdRes.randomPanel);
        languageSpinner = contentView.findViewById(IdRes.languageSpinner);
        randomCategoryPanel = contentView.findViewById(IdRes.randomCategoryPanel);
        categoryList = contentView.findViewById(IdRes.categoryList);

        // All source panels start hidden; the edit branch below and updateSourceVisibility show
        // the ones that fit the selected source.
        bookmarkPanel.setVisibility(View.GONE);
        favoritePanel.setVisibility(View.GONE);
        historyPanel.setVisibility(View.GONE);
        randomPanel.setVisibility(View.GONE);
        randomCategoryPanel.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        contentView.findViewById(IdRes.deleteButton).setOnClickListener(this);
        contentView.findViewById(IdRes.cancelButton).setOnClickListener(this);
        contentView.findViewById(IdRes.saveButton).setOnClickListener(this);

        contentView.findViewById(IdRes.deleteButton).setVisibility(actionType == TYPE_NEW ? View.GONE : View.VISIBLE);


        // A new alarm gets the default label plus the id getNextId returns now, for example the
        // label followed by " 4" when the next id is 4; saveAlarm requests that id again when it
        // creates the alarm. Otherwise the stored title is shown.
        String defaultTitle = actionType == TYPE_NEW ?
                getString(StringIds.alarmDefaultTitle) + " " + alarmController.getNextId() : alarmItem.title;

        titleEdit.setText(defaultTitle);

        // These run after the views are found and after onCreate has filled bookmarks and
        // categories; in edit mode each one restores the stored selection.
        setupBookmarkList();
        setupLanguageSpinner();
        setupCategoryList();

        // For an edit, the time, days and panels are restored from the stored alarm so the form
        // matches it before setupSourceSpinner attaches its listener.
        if (actionType == TYPE_EDIT) {
            setHour(alarmItem.hour);
            setMinute(alarmItem.minute);
            daysPicker.setSelectedDays(alarmItem.selectedDays);

            randomPanel.setVisibility(View.GONE);
            bookmarkPanel.setVisibility(View.GONE);
            randomCategoryPanel.setVisibility(View.GONE);
            // For Random, the language and category panels appear only where the app supports two
            // languages or category mode, the same test that updateSourceVisibility applies.
            if (alarmItem.sourceSet.source() == AlarmSource.SourceType.Random) {
                randomPanel.setVisibility(AppUtils.isTwoLanguageSupported(getContext()) ?
                        View.VISIBLE : View.GONE);

                randomCategoryPanel.setVisibility(AppUtils.isCategoryModeEnabled(getContext()) ?
                        View.VISIBLE : View.GONE);
            }
            else if (alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark) {
                bookmarkPanel.setVisibility(View.VISIBLE);
            }
        }
        else {
            // A new alarm repeats on every day of the week by default.
            daysPicker.setSelectedDays(Arrays.asList(Calendar.MONDAY, Calendar.TUESDAY,
                    Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                    Calendar.SATURDAY, Calendar.SUNDAY));

            //By default set alarm 1 min after current time.
            int newMin = getMinute() == 59 ? 0 : getMinute() + 1;
            // The hour only advances when the minute wraps: 14:30 becomes 14:31, 14:59 becomes
            // 15:00 and 23:59 becomes 00:00. Both values are computed before either setter runs,
            // because the setters change what the getters return.
            int newHour = getMinute() == 59 ? (getHour() == 23 ? 0 : getHour() + 1) : getHour();

            setMinute(newMin);
            setHour(newHour);
        }

        // Called last, once the panels are set; from then on the listener it attaches keeps the
        // panels in step with the spinner.
        setupSourceSpinner();
        timePicker.setIs24HourView(AppUtils.is24HourFormat(getContext()));

        // Create the dialog
        final Dialog dialog = new Dialog(getActivity());
        // An untitled dialog that closes on a touch outside it, stretched to the full width and as
        // tall as its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    private void setupCategoryList() {
        if (!AppUtils.isCategoryModeEnabled(getContext())) {
            return;
        }

        // The rows mirror categories one to one in order and id, so row 0 is the "all" item and
        // the ids in the adapter's selection are category ids.
        categoryList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        categoryList.setLayoutManager(layoutManager);

        List threadItems = new ArrayList();
        for (DictItem item : (List<DictItem>) categories) {
            CategoryInfo category = (CategoryInfo)item;
            ThreadItem threadItem = new ThreadItem();
            threadItem.id = category.id;
            threadItem.title = category.title;
            threadItem.count = category.selectedCount;
            threadItem.color = Color.WHITE;

            threadItems.add(threadItem);
        }

        categoryAdapter = new BookmarkAdapter(getContext(), this, threadItems);
        categoryAdapter.setCountEnabled(false);

        if (actionType == TYPE_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Random) {
            AlarmSource.AlarmRandomSource randomSource = alarmItem.sourceSet.getRandomSet();

            //Here if user select first one as "all", categories array will be null or empty. but our adapter will
            //always have "all" as the first item which is selected, put it back.
            if (randomSource.categories == null || randomSource.categories.size() == 0) {
                categoryAdapter.getSelectedIds().put(0, true);
            }
            else {
                for (int i : randomSource.categories) {
                    categoryAdapter.getSelectedIds().put(i, true);
                }
            }
        }
        else {
            // New alarms, and alarms with a non-random source, start with only "all" selected.
            categoryAdapter.getSelectedIds().put(0, true);
        }

        categoryList.setAdapter(categoryAdapter);
    }

    private void setupLanguageSpinner() {
        if (!AppUtils.isTwoLanguageSupported(getContext())) {
            return;
        }

        // Positions are fixed: 0 is all, 1 the first language and 2 the second. A stored language
        // of 0 selects position 1, 1 selects position 2 and any other value selects 0, the reverse
        // of the mapping in saveAlarm.
        List langs = new ArrayList();
        langs.add(getString(StringIds.all));
        langs.add(AppUtils.getFirstLanguageTitle(getContext()));
        langs.add(AppUtils.getSecondLanguageTitle(getContext()));
        TrainingSetupDialog.LabelAdapter adapter = new TrainingSetupDialog.LabelAdapter(getContext(), langs);
        languageSpinner.setAdapter(adapter);

        if (actionType == TYPE_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Random) {
            AlarmSource.AlarmRandomSource randomSource = alarmItem.sourceSet.getRandomSet();
            if (randomSource.language == 0) {
                languageSpinner.setSelection(1);
            }
            else if (randomSource.language == 1) {
                languageSpinner.setSelection(2);
            }
            else {
                languageSpinner.setSelection(0);
            }
        }

        // Not reached when two languages are unsupported, because of the early return; the spinner
        // then has no adapter and no listener.
        languageSpinner.setOnItemSelectedListener(this);
    }

    private void setupSourceSpinner() {
        // Random is always added first, so it is the only source with a fixed position, 0, which
        // updateSourceVisibility relies on. The others follow in the order favorite, bookmark,
        // history, each only if its page is visible, so their positions vary.
        List sources = new ArrayList();
        int resId = -1;
        int resIdRandom = StringIds.alarmSourceRandom;

        sources.add(getString(resIdRandom));

        if (AppUtils.isPageVisible(getContext(), 3)) {
            sources.add(getString(StringIds.alarmSourceFavorite));
        }

        if (AppUtils.isPageVisible(getContext(), 5)) {
            sources.add(getString(StringIds.alarmSourceBookmark));
        }

        if (AppUtils.isPageVisible(getContext(), 2)) {
            sources.add(getString(StringIds.alarmSourceHistory));
        }

        TrainingSetupDialog.LabelAdapter adapter = new TrainingSetupDialog.LabelAdapter(getContext(), sources);
        sourceSpinner.setAdapter(adapter);
        if (actionType == TYPE_EDIT) {

            // resId stays -1 for a source type not listed here, and the spinner is then left on
            // its first item.
            if (alarmItem.sourceSet.source() == AlarmSource.SourceType.Random) {
                resId = resIdRandom;
            }
            else if (alarmItem.sourceSet.source() == AlarmSource.SourceType.Favorite) {
                resId = StringIds.alarmSourceFavorite;
            }
            else if (alarmItem.sourceSet.source() == AlarmSource.SourceType.History) {
                resId = StringIds.alarmSourceHistory;
            }
            else if (alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark) {
                resId = StringIds.alarmSourceBookmark;
            }

            // the spinner holds labels, so look up the label of the source
            if (resId != -1)
                sourceSpinner.setSelection(sources.indexOf(getString(resId)));
        }

        sourceSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pops the close button in by scaling it from 0 to full size around its centre over 200
        // ms, starting 400 ms after resume, with an overshoot. It runs on every resume and is
        // skipped while the views are not built yet.
        Animation startAnimation = new ScaleAnimation(0f, 1.0f, 0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        startAnimation.setDuration(200);
        startAnimation.setStartOffset(400);
        startAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if (closeButton != null)
            closeButton.startAnimation(startAnimation);
    }

    @Override
    public void onClick(View v) {
        // Close and cancel both dismiss without saving; delete asks for confirmation first, and
        // save validates before storing.
        if (v.getId() == closeButton.getId())
            dismissDialog();
        else if (v.getId() == IdRes.cancelButton)
            dismissDialog();
        else if (v.getId() == IdRes.deleteButton)
            confirmDelete();
        else if (v.getId() == IdRes.saveButton)
            saveAlarm();
    }

    private void confirmDelete() {
        // The alarm is removed only in the confirm callback, and the dialog is dismissed before
        // the listener hears of the delete.
        Helper.showConfirmDialog(StringIds.deleteAlarmConfirm, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alarmController.removeAlarmItem(alarmItem.id);
                dismiss();
                if(listener != null)
                    listener.onAlarmDeleted();
            }
        });
    }

    private void saveAlarm() {
        Log.v("morgan", "morgan" + sourceSpinner.getSelectedItemId() + " : " + sourceSpinner.getSelectedItem());

        // The source is found by comparing the spinner label with each source string, since every
        // position except random's changes with page visibility. Each branch builds the SourceSet
        // and an itemCount that is later used to reject empty sources.
        String selectedItem = (String)sourceSpinner.getSelectedItem();
        AlarmItem.SourceSet sourceSet = null;
        int itemCount = 0;

        if (selectedItem.equals(getString(StringIds.alarmSourceRandom))) {
            // Random always counts as one item, so it never fails the empty-source check.
            itemCount = 1;

            // Maps spinner position to stored language: 1 gives 0, 2 gives 1, and any other
            // position, including "all" at 0, gives 2.
            int lang = languageSpinner.getSelectedItemPosition() == 1 ? 0 :
                    languageSpinner.getSelectedItemPosition() == 2 ? 1 : 2;
            List<Integer> catIds = new ArrayList<>();

            // Only real category ids above 0 are kept, so choosing "all" stores an empty list,
            // which setupCategoryList reads back as "all".
            if (AppUtils.isCategoryModeEnabled(getContext())) {
                for (DictItem item : (List<DictItem>) categories) {
                    CategoryInfo cat = (CategoryInfo) item;
                    if (categoryAdapter.getSelectedIds().get(cat.id)) {
                        if (cat.id > 0)
                            catIds.add(cat.id);
                    }
                }
            }

            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(lang, catIds));
        }
        else if (selectedItem.equals(getString(StringIds.alarmSourceFavorite))) {
            itemCount = favoriteCount;
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmFavoriteSet());
        }
        else if (selectedItem.equals(getString(StringIds.alarmSourceHistory))) {
            itemCount = historyCount;
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmHistorySet());
        }
        else if (selectedItem.equals(getString(StringIds.alarmSourceBookmark))) {
            // Uses the same scheme as categories: selected ids above 0, with "all" stored as an
            // empty list. The local list shadows the field, so the loop reads this.bookmarks. The
            // item count is the size of the sorted items fetched for those bookmarks.
            List<Integer> bookmarks = new ArrayList<>();
            for (ThreadItem item : (List<ThreadItem>) this.bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(item.id)) {
                    if (item.id > 0)
                        bookmarks.add(item.id);
                }
            }

            itemCount = repository.getSortedItems(bookmarks, 0, 0).size();
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmBookmarkSource(bookmarks));
        }

        // Checks run in the order title, item count, days. The first failing check shows a message
        // and returns without saving, leaving the dialog open.
        if (titleEdit.getText().toString().isEmpty()) {
            titleEdit.requestFocus();
            titleEdit.setError(getString(StringIds.alarmTitleRequired));
            Toast.makeText(getContext(), getString(StringIds.alarmTitleRequired), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (itemCount == 0) {
            Toast.makeText(getContext(), getString(StringIds.alarmSourceEmpty), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (daysPicker.getSelectedDays().size() == 0) {
            Toast.makeText(getContext(), getString(StringIds.alarmDaysRequired), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (actionType == TYPE_EDIT) {
            // An edit overwrites the loaded alarm in place, keeping its id and enabled flag, and
            // passes it to updateAlarmItem.
            alarmItem.title = titleEdit.getText().toString();
            alarmItem.sourceSet = sourceSet;
            alarmItem.hour = getHour();
            alarmItem.minute = getMinute();
            alarmItem.is24hours = timePicker.is24HourView();
            alarmItem.selectedDays = daysPicker.getSelectedDays();
            alarmController.updateAlarmItem(alarmItem);

            if(listener != null)
                listener.onAlarmUpdated();
            dismiss();
            return;
        }

        // A new alarm takes the next id from the controller and starts enabled.
        int alarmId = alarmController.getNextId();
        AlarmItem alarmItem = new AlarmItem(alarmId, titleEdit.getText().toString());
        alarmItem.enabled = true;
        alarmItem.sourceSet = sourceSet;

        // Under an Espresso test the time is random instead of read from the picker: nextInt(23)+1
        // gives an hour in 1..23 and nextInt(51)+5 gives a minute in 5..55.
        if (AppUtils.isEspressoTest()) {
            Random rndAlarm = new Random();
            rndAlarm.nextInt();
            rndAlarm.nextInt();
            int hour = new Random().nextInt(23) + 1;
            int minute = new Random().nextInt(51) + 5;
            alarmItem.hour = hour;
            alarmItem.minute = minute;
        }
        else {
            alarmItem.hour = getHour();
            alarmItem.minute = getMinute();
        }
        alarmItem.is24hours = timePicker.is24HourView();
        alarmItem.selectedDays = daysPicker.getSelectedDays();

        // In a single-unit app with an active unit, the alarm records that unit's uid; otherwise
        // appUnitUid is left untouched.
        if (AppUtils.getAppType(getContext()) == AppUtils.AppType.Single &&
                DictionaryConfiguration.getActiveAppUnit(getContext()) != null) {
            alarmItem.appUnitUid = DictionaryConfiguration.getActiveAppUnit(getContext()).getUid();
        }

        alarmController.addAlarmItem(alarmItem);

        if(listener != null)
            listener.onAlarmCreated();
        dismiss();

    }

    /**
     * Thin wrappers so the rest of the dialog reads and writes the time only through the
     * TimePicker.
     */
    private void setHour(int hour) {
        timePicker.setHour(hour);
    }

    private void setMinute(int minute) {
        timePicker.setMinute(minute);
    }

    private int getHour() {
        return timePicker.getHour();
    }

    private int getMinute() {
        return timePicker.getMinute();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener. Only the source spinner changes the panels, and the
        // language choice is read at save time.
        if (parent.getId() == sourceSpinner.getId())
            updateSourceVisibility();
    }

    /**
     * Random is matched by spinner position, the other sources by label. Position 0 shows the
     * random panels, subject to language and category support. The bookmark label shows the
     * bookmark panel, and the other sources show none.
     */
    private void updateSourceVisibility() {
        int sourceType = sourceSpinner.getSelectedItemPosition();

        bookmarkPanel.setVisibility(View.GONE);
        randomPanel.setVisibility(View.GONE);
        randomCategoryPanel.setVisibility(View.GONE);

        if (sourceType == 0) {
            randomPanel.setVisibility(AppUtils.isTwoLanguageSupported(getContext()) ?
                    View.VISIBLE : View.GONE);

            randomCategoryPanel.setVisibility(AppUtils.isCategoryModeEnabled(getContext()) ?
                    View.VISIBLE : View.GONE);
        }
        else if (getString(StringIds.alarmSourceBookmark).equals(sourceSpinner.getSelectedItem())) {
            bookmarkPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Dismisses the Dialog itself, while the save and delete paths call the fragment's dismiss().
     */
    private void dismissDialog() {
        getDialog().dismiss();
    }

    private void loadBookmarks() {
        // Runs in onCreate with no mode check. The "all" row's count is the sum of every bookmark
        // count, so counts of 2 and 7 give 9, and it sits at index 0 to match position 0 in
        // onSelectionChanged.
        bookmarks = repository.getAllBookmarks();
        //insert "all" item at top, it has id=0 which actually is not valid, is only needed for displaying purpose.
        ThreadItem allBookmark = new ThreadItem();
        allBookmark.title = getString(StringIds.all);
        allBookmark.id = 0;

        int sum = 0;
        for (ThreadItem item : (List<ThreadItem>)bookmarks) { sum += item.count; }
        allBookmark.count = sum;
        bookmarks.add(0, allBookmark);
    }

    private void setupBookmarkList() {
        bookmarkList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        bookmarkList.setLayoutManager(layoutManager);
        // Built over the same bookmarks list, so row positions equal list indexes.
        bookmarkAdapter = new BookmarkAdapter(getContext(), this, bookmarks);
        bookmarkAdapter.setCountEnabled(false);

        // Stored ids are marked selected. If none were stored, the selection is empty, so "all" is
        // selected instead, matching the empty list saveAlarm stores for "all".
        if (actionType == TYPE_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark
                && alarmItem.sourceSet.getBookmarkSet().bookmarks != null) {
            AlarmSource.AlarmBookmarkSource alarmSet = alarmItem.sourceSet.getBookmarkSet();

            for (int i : alarmSet.bookmarks) {
                bookmarkAdapter.getSelectedIds().put(i, true);
            }
            //here we don't show "all" in selection.
            if (bookmarkAdapter.getSelectedIds().size() == 0) {
                bookmarkAdapter.getSelectedIds().put(0, true);
            }
        }
        else {
            //default is  "all".
            bookmarkAdapter.getSelectedIds().put(0, true);
        }

        bookmarkList.setAdapter(bookmarkAdapter);
    }

    //the "all" item and the other items exclude each other in the selection.
    @Override
    public void onSelectionChanged(RecyclerView.Adapter adapter, int position) {
        // The adapter is told apart by reference, since both lists report to this one listener.
        if (adapter == bookmarkAdapter) {
            if (position == 0) {
                //if user selected "all", make all other items unselected.
                bookmarkAdapter.getSelectedIds().clear();
                bookmarkAdapter.notifyDataSetChanged();

                //after ui update, set selection of "all" item.
                bookmarkAdapter.getSelectedIds().put(0, true);
            }
            else if (bookmarkAdapter.getSelectedIds().get(0)){ //if user selected other items, remove "all" from selection.
                bookmarkAdapter.getSelectedIds().put(0, false);
                bookmarkAdapter.notifyDataSetChanged();
            }
        }
        else if (adapter == categoryAdapter) {
            if (position == 0) {
                //if user selected "all", make all other items unselected.
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();

                //after ui update, set selection of "all" item.
                categoryAdapter.getSelectedIds().put(0, true);
            }
            else if (categoryAdapter.getSelectedIds().get(0)){ //if user selected other items, remove "all" from selection.
                categoryAdapter.getSelectedIds().put(0, false);
                // Only the "all" row is redrawn here, whereas the bookmark branch redraws every
                // row.
                categoryAdapter.notifyItemChanged(0);
            }
        }
    }
}
