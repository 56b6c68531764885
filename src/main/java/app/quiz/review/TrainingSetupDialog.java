/*
 * Runs the setup dialog that configures a study set and then opens a training, quiz or listening
 * session in the host screen's container. Mode 1 edits an existing set whose source is fixed by
 * the passed Set. Mode 2 lets the user pick a source (random, favourites, bookmarks or history)
 * from a spinner, and the visible layouts change with that choice. onCreate captures the current
 * time and preloads the counts and lists the mode needs, onCreateDialog binds and restores the
 * widgets, and every spinner or list change goes through updateCountText. On start, startSession
 * copies the set into a source-specific subclass, fills in the chosen filters and replaces the
 * container's fragment.
 */
package app.quiz.review;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.custom.DialogTitle;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.screen.training.Set;

import app.dictionary.BaseScreen;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.listening.ListeningFragment;
import app.resources.AttrIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.training.TrainingFragment;
import bookmark.BookmarkAdapter;
import bookmark.ThreadItem;
import quiz.QuizFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for buttons, spinners, both selection lists and the order and show
 * radios, so every handler must tell widgets apart by view id or adapter identity.
 */
public class TrainingSetupDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, BookmarkAdapter.SelectionListener, CompoundButton.OnCheckedChangeListener {

    /**
     * 1 means the passed set's source is fixed; 2 means the source is chosen with the spinner.
     * Read from the arguments in onCreate and branched on by onCreate, onCreateDialog,
     * updateCountText and loadCards.
     */
    int mode;
    /**
     * Chooses the session fragment opened by startSession: 1 training, 2 quiz, 3 listening. It
     * also controls the show type, TTS and auto-next rows.
     */
    int screenType;
    /**
     * Comes from the arguments. startSession replaces it with a HistorySet, BookmarkSet or
     * RandomSet copy built from it before it is passed to the session fragment.
     */
    Set currentSet;
    /**
     * Wall-clock milliseconds captured once in onCreate, so the counts shown and the cutoffs used
     * at start all share the same day, week and month windows.
     */
    long now;

    View sourceLayout;
    View countLayout;
    View bookmarkLayout;
    View categoryLayout;
    View historyLayout;
    View languageLayout;
    View ttsLayout;
    TextView emptyText;
    TextView countText;
    RecyclerView bookmarkList;
    RecyclerView categoryList;
    EditText countInput;
    EditText queryInput;
    CheckBox ttsCheckBox;
    View autoNextLayout;
    CheckBox autoNextCheckBox;
    BookmarkAdapter bookmarkAdapter;
    BookmarkAdapter categoryAdapter;
    /**
     * Bookmark rows with a synthetic "all" row of id 0 at index 0, added by loadBookmarkItems. It
     * also backs bookmarkAdapter, so the two stay index-aligned.
     */
    List<ThreadItem> bookmarks;
    /**
     * Root subcategories with a synthetic "all" entry of id 0 at index 0. setupCategoryList builds
     * its rows from this list, and ids are later read back from it.
     */
    List<DictItem> categories;
    AppCompatSpinner sourceSpinner;
    AppCompatSpinner historySpinner;
    AppCompatSpinner languageSpinner;
    AppDatabaseHelper database;
    /**
     * Count reported for sets that match no source branch in countFor; onCreate sets it to 10 for
     * a type 2 set.
     */
    int customCount = 0;
    /**
     * Number of favourite item ids, filled by loadDatabaseCount and returned by countFor(1).
     */
    int databaseCount = 0;
    /**
     * History counts for all time and for the last day, week and month. They are computed once in
     * loadHistoryCounts and picked by countFor(3) according to the history spinner position.
     */
    int historyAllCount = 0;
    int historyDayCount = 0;
    int historyWeekCount = 0;
    int historyMonthCount = 0;
    View orderTypeLayout;
    private RadioButton orderNormalRadio;
    private RadioButton orderRandomRadio;
    private RadioButton orderFavoriteRadio;
    private View showTypeLayout;
    private RadioButton showNonFavoriteRadio;
    private RadioButton showAllRadio;
    private View setTitleLayout;
    private TextView setTitleText;
    private DialogTitle dialogTitle;

    /**
     * Does nothing unless category mode is on. Otherwise it wraps each loaded category in a
     * ThreadItem so the bookmark adapter can show it. Needs loadRandomItems to have filled
     * categories first.
     */
    private void setupCategoryList() {
        if(!AppUtils.isCategoryModeEnabled(getContext()))
            return;

        categoryList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        categoryList.setLayoutManager(mLayoutManager);

        List<ThreadItem> threadItems = new ArrayList<>();
        // Every entry, including the synthetic "all" one, is cast to CategoryInfo, so categories
        // must hold only CategoryInfo instances.
        for(DictItem dictItem : categories) {
            CategoryInfo categoryInfo = (CategoryInfo) dictItem;
            ThreadItem item = new ThreadItem();
            item.id = categoryInfo.id;
            item.title = categoryInfo.title;
            item.count = categoryInfo.itemCount;
            item.type = -1;
            threadItems.add(item);
        }

        categoryAdapter = new BookmarkAdapter(getContext(), this, threadItems);
        categoryAdapter.setCountEnabled(false);

        // Restores the checked rows from a RandomSet's saved category ids. With no saved ids, only
        // the "all" row (id 0) starts checked, which the selection code treats as no category
        // filter.
        if(currentSet != null && currentSet instanceof Set.RandomSet && ((Set.RandomSet) currentSet).itemIds != null)
            for(int ii : ((Set.RandomSet) currentSet).itemIds)
                categoryAdapter.getSelectedIds().put(ii, true);
        else
            categoryAdapter.getSelectedIds().put(0, true);

        categoryList.setAdapter(categoryAdapter);
    }

    private void loadDatabaseCount() {
        // the favourites ("database" source), not the whole dictionary
        databaseCount = database.getFavoriteItemIds(0, 0).size();
    }

    /**
     * Each cutoff is the current time minus a window, turned into whole seconds. For example, now
     * = 1,000,000,000,000 ms gives a day cutoff of (1,000,000,000,000 - 86,400,000) / 1000 =
     * 999,913,600.
     */
    private void loadHistoryCounts() {
        // time filter
        historyAllCount = database.countNewItems(0);
        // 86,400,000 ms is 24 hours; 604,800,000 ms is 7 days; 2,592,000,000 ms is 30 days.
        // Because of the L suffix the subtraction runs in long arithmetic before the seconds value
        // is cast to int.
        historyDayCount = database.countNewItems((int) ((now - 86400000L) / 1000));
        historyWeekCount = database.countNewItems((int) ((now - 604800000L) / 1000));
        historyMonthCount = database.countNewItems((int) ((now - 2592000000L) / 1000));
    }

    /**
     * The label order (day, week, month, all) is what countFor, loadCards and startSession use to
     * decode spinner positions 0 to 3, so reordering these labels changes all three.
     */
    private void setupHistorySpinner() {
        List<String> labels = new ArrayList<>();
        labels.add(getString(StringIds.history_last_day));
        labels.add(getString(StringIds.history_last_week));
        labels.add(getString(StringIds.history_last_month));
        labels.add(getString(StringIds.history_all));

        historySpinner.setAdapter(new LabelAdapter(getContext(), labels));
        // Restores the last spinner position the user chose. A HistorySet's own type then
        // overrides it, mapping historyType 1 to 4 onto positions 0 to 3, the reverse of the
        // mapping in startSession.
        historySpinner.setSelection((int) AppUtils.getPreferenceValue(getContext(), "last_flashcard_history_type", 0));

        if(currentSet != null && currentSet instanceof Set.HistorySet) {
            if(((Set.HistorySet) currentSet).historyType == 1)
                historySpinner.setSelection(0);
            else if(((Set.HistorySet) currentSet).historyType == 2)
                historySpinner.setSelection(1);
            else if(((Set.HistorySet) currentSet).historyType == 3)
                historySpinner.setSelection(2);
            else if(((Set.HistorySet) currentSet).historyType == 4)
                historySpinner.setSelection(3);
        }

        // The listener is attached after the initial selections, but Spinner still delivers the
        // first selection asynchronously, so onItemSelected may save the restored position and
        // refresh the count once after layout.
        historySpinner.setOnItemSelectedListener(this);
    }

    /**
     * Only shown when two languages are supported. Position 0 is "all", and positions 1 and 2 are
     * the first and second language, which loadCards and startSession turn into 0, 1 and 2.
     */
    private void setupLanguageSpinner() {
        if(!AppUtils.isTwoLanguageSupported(getContext()))
            return;

        List<String> labels = new ArrayList<>();
        labels.add(getString(StringIds.all));
        labels.add(AppUtils.getFirstLanguageTitle(getContext()));
        labels.add(AppUtils.getSecondLanguageTitle(getContext()));

        languageSpinner.setAdapter(new LabelAdapter(getContext(), labels));
        languageSpinner.setSelection((int) AppUtils.getPreferenceValue(getContext(), "last_flashcard_language", 0));
        languageSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Random is always first, and the other sources are added only when their page is visible, so
     * a given label's position depends on the configuration.
     */
    private void setupSourceSpinner() {
        List<String> labels = new ArrayList<>();
        labels.add(getString(StringIds.source_random));
        if(AppUtils.isPageVisible(getContext(), 3))
            labels.add(getString(StringIds.source_database));
        if(AppUtils.isPageVisible(getContext(), 5))
            labels.add(getString(StringIds.source_bookmark));
        if(AppUtils.isPageVisible(getContext(), 2))
            labels.add(getString(StringIds.source_history));

        sourceSpinner.setAdapter(new LabelAdapter(getContext(), labels));
        sourceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Decodes the selection by comparing label text, not by index, because hidden pages shift the
     * indexes. Returns 0 random, 1 favourites, 2 bookmarks, 3 history. A missing or unmatched
     * selection falls back to 0.
     */
    private int sourcePosition() {
        Object label = sourceSpinner.getSelectedItem();
        if(getString(StringIds.source_database).equals(label))
            return 1;
        if(getString(StringIds.source_bookmark).equals(label))
            return 2;
        if(getString(StringIds.source_history).equals(label))
            return 3;
        return 0;
    }

    /**
     * set must be non-null because getSource is called on it here. The set travels as a Parcelable
     * so it survives fragment recreation, and onCreate reads it back.
     */
    public static TrainingSetupDialog newInstance(int mode, int type, Set set) {
        TrainingSetupDialog frag = new TrainingSetupDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("type", type);
        args.putInt("source", set.getSource());
        args.putParcelable("set", set);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Validates the count, writes order, show type, TTS and title into the set, and converts the
     * set into its source-specific subclass. It shows a toast if the source has no items.
     * Otherwise it dismisses the dialog and replaces the host container with the session fragment.
     */
    private void startSession() {
        int count = 10;
        // Unparseable text keeps the default of 10. For example, "abc" gives 10, "0" or "-3" shows
        // an error on the field and aborts, and "2500" is capped to 1000.
        try {
            count = Integer.parseInt(countInput.getText().toString());
        } catch (NumberFormatException ignore) {}

        if(count < 1) {
            countInput.setError(getString(StringIds.invalid_count));
            return;
        } else if (count > 1000) {
            count = 1000;
        }

        currentSet.setCount(count);

        // Random radio maps to 1 and normal to 0. Anything else, including the favourite radio,
        // maps to 2, matching the order_type preference values.
        int orderType = 0;
        if    (orderRandomRadio.isChecked()) orderType = 1;
        else if(orderNormalRadio.isChecked()) orderType = 0;
        else                   orderType = 2;
        currentSet.setOrderType(orderType);

        // Show all maps to 2, and anything else maps to 1.
        currentSet.setShowType(showAllRadio.isChecked() ? 2 : 1);
        // TTS is stored as on only when the device supports it and the box is checked, even though
        // the box itself may be hidden.
        currentSet.setTtsEnabled(AppUtils.isTtsSupported(getContext()) && ttsCheckBox.isChecked());

        currentSet.setTitle(setTitleText.getText().toString());

        // Starts at 1 so a set matching none of the branches below is never blocked by the empty
        // check.
        int newItemCount = 1;

        // A type 2 set is counted with countFor(-1), which falls through to customCount. Sources
        // -1 to -4 map to the countFor codes 1, 3, 2 and 0.
        if(currentSet.getType() == 2) {
            newItemCount = countFor(-1);
        } else if(currentSet.getSource() == -1) {
            // db
            newItemCount = countFor(1);
        } else if(currentSet.getSource() == -3) {
            // history set
            newItemCount = countFor(3);
            // Copying into a HistorySet lets the session read historyType and sinceTimestamp.
            // Spinner positions 0 to 3 become types 1 to 4, and type 4 (all) gets -1 as its since
            // value.
            Set.HistorySet historySet = new Set.HistorySet(currentSet);
            if(historySpinner.getSelectedItemPosition() == 0)
                historySet.historyType = 1;
            else if(historySpinner.getSelectedItemPosition() == 1)
                historySet.historyType = 2;
            else if(historySpinner.getSelectedItemPosition() == 2)
                historySet.historyType = 3;
            else
                historySet.historyType = 4;

            // time
            if(historySet.historyType == 1)
                historySet.sinceTimestamp = (int) ((now - 86400000L) / 1000);
            else if(historySet.historyType == 2)
                historySet.sinceTimestamp = (int) ((now - 604800000L) / 1000);
            else if(historySet.historyType == 3)
                historySet.sinceTimestamp = (int) ((now - 2592000000L) / 1000);
            else
                historySet.sinceTimestamp = -1; // all

            currentSet = historySet;
        } else if(currentSet.getSource() == -2) {
            // bookmark
            newItemCount = countFor(2);
            // Only bookmark ids that are checked and greater than 0 are kept. When only "all" is
            // checked, the list is empty.
            Set.BookmarkSet bookmarkSet = new Set.BookmarkSet(currentSet);
            List<Integer> ids = new ArrayList<>();
            for(ThreadItem threadItem : bookmarks)
                if(bookmarkAdapter.getSelectedIds().get(threadItem.id) && threadItem.id > 0) // 0 = all
                    ids.add(threadItem.id);
            bookmarkSet.itemIds = ids;

            currentSet = bookmarkSet;
        } else if(currentSet.getSource() == -4) {
            // random
            newItemCount = countFor(0);
            // Language defaults to 2 (both) when only one language is supported. Otherwise spinner
            // position 1 gives 0, position 2 gives 1, and "all" gives 2.
            Set.RandomSet randomSet = new Set.RandomSet(currentSet);
            int language = 2;
            if(AppUtils.isTwoLanguageSupported(getContext())) {
                if(languageSpinner.getSelectedItemPosition() == 1)
                    language = 0;
                else if(languageSpinner.getSelectedItemPosition() == 2)
                    language = 1;
                else /*both*/
                    language = 2;
            }

            randomSet.lang = language;

            // Category ids are collected only in category mode; otherwise itemIds on the RandomSet
            // is left as the copy produced it.
            if(AppUtils.isCategoryModeEnabled(getContext())) {
                List<Integer> ids = new ArrayList<>();
                for(DictItem dictItem : categories) {
                    DictItem categoryInfo = (CategoryInfo) dictItem;
                    if(categoryAdapter.getSelectedIds().get(categoryInfo.id) && categoryInfo.id > 0) // 0 = all
                        ids.add(categoryInfo.id);
                }
                randomSet.itemIds = ids;
            }

            currentSet = randomSet;
        }

        // A zero count keeps the dialog open with a toast, so the user can change the filters. A
        // non-zero count dismisses the dialog before the fragment swap.
        if(newItemCount == 0) {
            Toast.makeText(getContext(), getString(StringIds.no_items), Toast.LENGTH_SHORT).show();
            return;
        } else {
            dismiss();
        }

        // The host activity must be a BaseScreen, because its container id and session tag are
        // used for the replace. A failed commit is only printed, and the dialog is already gone by
        // then.
        BaseScreen baseScreen = (BaseScreen) getActivity();
        if(screenType == 1) {
            TrainingFragment fragment = TrainingFragment.newInstance(currentSet);
            try {
                getFragmentManager().beginTransaction()
                        .replace(baseScreen.getContainer().getId(), fragment, baseScreen.getSessionFragmentTag())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(screenType == 2) {
            // The quiz's auto-next choice rides in the set's extras rather than in a dedicated
            // field.
            currentSet.getExtras().putBoolean("auto_next_question", autoNextCheckBox.isChecked());
            QuizFragment fragment = QuizFragment.newInstance(currentSet);
            try {
                getFragmentManager().beginTransaction()
                        .replace(baseScreen.getContainer().getId(), fragment, baseScreen.getSessionFragmentTag())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(screenType == 3) {
            // listening quiz (the training hub's second card)
            ListeningFragment fragment = ListeningFragment.Companion.newInstance(currentSet);
            try {
                getFragmentManager().beginTransaction()
                        .replace(baseScreen.getContainer().getId(), fragment, baseScreen.getSessionFragmentTag())
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Logs which subclass was launched, under "training" for screen type 1 and "quiz" for
        // every other type, together with the validated count.
        if(currentSet instanceof Set.HistorySet)
            Helper.logNoOp(screenType != 1 ? "quiz" : "training", "run", "history_set", count);
        else if(currentSet instanceof Set.BookmarkSet)
            Helper.logNoOp(screenType != 1 ? "quiz" : "training", "run", "bookmark_set", count);
        else if(currentSet instanceof Set.RandomSet)
            Helper.logNoOp(screenType != 1 ? "quiz" : "training", "run", "random_set", count);
        else if(currentSet instanceof Set.FavoriteSet)
            Helper.logNoOp(screenType != 1 ? "quiz" : "training", "run", "favorite_set", count);
        else
            Helper.logNoOp(screenType != 1 ? "quiz" : "training", "run", "custom_set", count);

        if(getActivity() != null) {
            boolean isBaseScreen = getActivity() instanceof BaseScreen;
        }
    }

    /**
     * Turns the spinner position into the matching negative source code and loads up to the
     * entered count of ids, only to show a toast when none exist.
     */
    private void checkCards() {
        int source = -4;
        if(sourcePosition() == 1)
            source = -1;
        else if(sourcePosition() == 2)
            source = -2;
        else if(sourcePosition() == 3)
            source = -3;

        List<Integer> s = loadCards(source);
        if(s.size() == 0)
            Toast.makeText(getContext(), getString(StringIds.no_cards), Toast.LENGTH_SHORT).show();
    }

    /**
     * Refreshes the "n items" text. In mode 2 it also shows or hides the bookmark, history,
     * language, category and empty-text rows for the chosen source.
     */
    private void updateCountText() {
        int newItemCount = 10;

        // In mode 1 the count follows the set's fixed source. A type 2 set and the random source
        // both report 1000, the cap from countFor(0).
        if(mode == 1) {
            countText.setVisibility(View.VISIBLE);

            if(currentSet.getType() == 2) {
                newItemCount = countFor(0);
            } else if(currentSet.getSource() == -1) {
                // db
                newItemCount = countFor(1);
            } else if(currentSet.getSource() == -3) {
                // history set
                newItemCount = countFor(3);

            } else if(currentSet.getSource() == -2) {
                // bookmark
                newItemCount = countFor(2);

            } else if(currentSet.getSource() == -4) {
                // random set
                newItemCount = countFor(0);
            }

        } else if(mode == 2) {
            // Each branch hides the rows of the other sources and sets the empty message for its
            // own source, so switching sources never leaves a stale row visible.
            int position = sourcePosition();
            if(position == 1) {
                // DB
                bookmarkLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.GONE);
                languageLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
                newItemCount = countFor(position);

                if(newItemCount == 0)
                    emptyText.setText(StringIds.empty_database);

                emptyText.setVisibility(newItemCount > 0 ? View.GONE : View.VISIBLE);
                countText.setVisibility(View.VISIBLE);

            } else if(position == 2) {
                // bookmark
                historyLayout.setVisibility(View.GONE);
                // Counts real bookmarks, skipping the synthetic "all" row. The bookmark list is
                // hidden when there are none to choose from.
                int mod = 0;
                for(ThreadItem threadItem : bookmarks)
                    if(threadItem.id > 0)
                        mod++;

                newItemCount = countFor(position);

                if(newItemCount == 0)
                    emptyText.setText(StringIds.empty_bookmarks);

                emptyText.setVisibility(newItemCount > 0 ? View.GONE : View.VISIBLE);
                bookmarkLayout.setVisibility(mod == 0 ? View.GONE : View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
                languageLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
            } else if(position == 3) {
                // History
                bookmarkLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
                categoryLayout.setVisibility(View.GONE);
                newItemCount = countFor(position);

                if(newItemCount == 0)
                    emptyText.setText(StringIds.empty_history);
                emptyText.setVisibility(newItemCount > 0 ? View.GONE : View.VISIBLE);
                countText.setVisibility(View.VISIBLE);

                languageLayout.setVisibility(View.GONE);
            } else if(position == 0) {
                // Random
                bookmarkLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                countText.setVisibility(View.GONE);

                // The random branch hides the count and empty text, since random selection always
                // reports the 1000 cap.
                languageLayout.setVisibility(AppUtils.isTwoLanguageSupported(getContext()) ? View.VISIBLE : View.GONE);
                categoryLayout.setVisibility(AppUtils.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
            }

            // Recomputes the count after the branch, so the text always shows countFor of the
            // current position.
            newItemCount = countFor(position);
        }

        // The count is passed as a string to the format resource.
        countText.setText(getString(StringIds.item_count_format, newItemCount+""));
    }

    /**
     * Persists only the language and history choices; source spinner changes just refresh the
     * count and layout.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if(adapterView.getId() == languageSpinner.getId()) {
            AppUtils.saveFilterPreference(getContext(), "last_flashcard_language", position);
        } else if(adapterView.getId() == historySpinner.getId()) {
            AppUtils.saveFilterPreference(getContext(), "last_flashcard_history_type", position);
        }
        updateCountText();
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable. It is tinted with the theme's icon
     * color using SRC_ATOP, so its shape stays and only its color changes.
     */
    private void tintIcon(Button button) {
        Drawable[] drawables = button.getCompoundDrawables();
        if (drawables[0] != null) {
            int color = Helper.getThemeAttributeData(getContext(), AttrIds.icon_color);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Uses the same count parsing as startSession but without the lower bound check. A type 2 set
     * in mode 1 returns an empty list without querying.
     */
    private List<Integer> loadCards(int source) {
        int count = 10;
        try {
            count = Integer.parseInt(countInput.getText().toString());
        } catch (NumberFormatException ignore) {}

        if(count > 1000)
            count = 1000;

        List<Integer> itemIds = new ArrayList<>();

        // nothing is loaded here for a custom set
        if(mode == 1 && currentSet.getType() == 2)
            return itemIds;

        if(source == -1) {
            // flashcard, db
            itemIds = database.getFavoriteItemIds(count, 0);

        } else if(source == -2) {
            // bookmark
            List<Integer> ids = new ArrayList<>();
            for(ThreadItem threadItem : bookmarks)
                if(bookmarkAdapter.getSelectedIds().get(threadItem.id) && threadItem.id > 0) // 0 = all bookmarks
                    ids.add(threadItem.id);

            itemIds = database.getBookmarkItemIds(ids, count, 0, 2);

        } else if(source == -3) {
            // history set
            int time = -1;
            // History spinner positions 0 to 2 set a cutoff in seconds. Position 3 (all) leaves
            // time at -1.
            if(historySpinner.getSelectedItemPosition() == 0)
                time = (int) ((now - 86400000L) / 1000);
            else if(historySpinner.getSelectedItemPosition() == 1)
                time = (int) ((now - 604800000L) / 1000);
            else if(historySpinner.getSelectedItemPosition() == 2)
                time = (int) ((now - 2592000000L) / 1000);

            itemIds = database.getItemIds(count, time, 0, 2);

        } else if(source == -4) {
            // random set
            List<Integer> ids = null;

            // ids stays null unless category mode is on, so the random query receives either null
            // or the checked category ids. If only "all" is checked, it receives an empty list.
            if(AppUtils.isCategoryModeEnabled(getContext())) {
                ids = new ArrayList<>();
                for(DictItem dictItem : categories) {
                    DictItem categoryInfo = (CategoryInfo) dictItem;
                    if(categoryAdapter.getSelectedIds().get(categoryInfo.id) && categoryInfo.id > 0) // 0 = all
                        ids.add(categoryInfo.id);
                }
            }

            // Spinner position 1 passes language 0, position 2 passes 1, and "all" passes 2.
            // Without two-language support it always passes 2.
            if(AppUtils.isTwoLanguageSupported(getContext())) {
                if(languageSpinner.getSelectedItemPosition() == 1) {
                    itemIds = database.getItemIds(count, 0, ids);
                } else if(languageSpinner.getSelectedItemPosition() == 2) {
                    itemIds = database.getItemIds(count, 1, ids);
                } else /*both*/ {
                    itemIds = database.getItemIds(count, 2, ids);
                }
            } else {
                itemIds = database.getItemIds(count, 2, ids);
            }
        }

        return itemIds;
    }

    /**
     * Takes the spinner codes 0 random, 1 favourites, 2 bookmarks, 3 history. Every other value,
     * such as -1 for a type 2 set, returns customCount.
     */
    private int countFor(int source) {
        if(source == 1) {
            return databaseCount;
        } else if(source == 2) {
            List<Integer> ids = new ArrayList<>();
            // When bookmarks were never loaded, the query runs with an empty id list. Otherwise
            // only checked ids above 0 are sent.
            if(bookmarks != null)
                for(ThreadItem threadItem : bookmarks)
                    if(bookmarkAdapter.getSelectedIds().get(threadItem.id) && threadItem.id > 0) // ignore 0 = all bookmarks
                        ids.add(threadItem.id);

            // Unlike the other sources, the bookmark count is queried on every call, so it
            // reflects the current checkbox state at the cost of a database read per refresh.
            List<Integer> itemIds = database.getBookmarkItemIds(ids, 0, 0, 2);
            return itemIds.size();
        } else if(source == 3) {
            // A position outside 0 to 3, such as no selection, drops through to the final
            // customCount return.
            if(historySpinner.getSelectedItemPosition() == 0)
                return historyDayCount;
            else if(historySpinner.getSelectedItemPosition() == 1)
                return historyWeekCount;
            else if(historySpinner.getSelectedItemPosition() == 2)
                return historyMonthCount;
            else if(historySpinner.getSelectedItemPosition() == 3)
                return historyAllCount;
        } else if(source == 0) {
            // Random sets report the same 1000 cap that startSession and loadCards clamp the count
            // to.
            return 1000; // max
        }

        return customCount;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Prepends an "all" row with id 0 whose count is the sum of all bookmark counts; the selection
     * logic treats id 0 as "no filter".
     */
    private void loadBookmarkItems() {
        bookmarks = database.getAllBookmarks();
        // first item is all
        ThreadItem item = new ThreadItem();
        item.title = getString(StringIds.all);
        item.id = 0;
        item.count = 0;
        for(ThreadItem threadItem : bookmarks)
            item.count = item.count + threadItem.count;
        // Inserting at index 0 keeps "all" as adapter position 0, which onSelectionChanged relies
        // on.
        bookmarks.add(0, item);
    }

    /**
     * Shares the bookmarks list with the adapter. Saved BookmarkSet ids are checked on open;
     * otherwise only "all" starts checked.
     */
    private void setupBookmarkList() {
        bookmarkList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        bookmarkList.setLayoutManager(mLayoutManager);

        bookmarkAdapter = new BookmarkAdapter(getContext(), this, bookmarks);
        bookmarkAdapter.setCountEnabled(false);

        if(currentSet != null && currentSet instanceof Set.BookmarkSet && ((Set.BookmarkSet) currentSet).itemIds != null)
            for(int ii : ((Set.BookmarkSet) currentSet).itemIds) {
                bookmarkAdapter.getSelectedIds().put(ii, true);
            }
        else
            bookmarkAdapter.getSelectedIds().put(0, true);

        bookmarkList.setAdapter(bookmarkAdapter);
    }

    /**
     * Builds the category list from the root's subcategories and prepends an "all" entry whose
     * item count is the sum of all subcategories.
     */
    private void loadRandomItems() {
        categories = database.getSubCategories(CategoryInfo.getRoot());
        // first item is all
        CategoryInfo item = new CategoryInfo();
        item.title = getString(StringIds.all);
        item.id = 0;
        item.itemCount = 0;
        for(DictItem dictItem : categories)
            item.itemCount += ((CategoryInfo) dictItem).itemCount;
        categories.add(0, item);
    }

    /**
     * Keeps "all" exclusive in both lists: tapping row 0 clears every other check and rechecks row
     * 0, while tapping any other row unchecks row 0 if it was set. Either way, the count is
     * refreshed.
     */
    @Override
    public void onSelectionChanged(RecyclerView.Adapter adapter, int position) {
        if(adapter == bookmarkAdapter) {
            if(position == 0) {
                bookmarkAdapter.getSelectedIds().clear();
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedIds().put(0, true);
            } else {
                if(bookmarkAdapter.getSelectedIds().get(0)) {
                    bookmarkAdapter.getSelectedIds().put(0, false);
                    bookmarkAdapter.notifyItemChanged(0);
                }
            }
        } else if(adapter == categoryAdapter) {
            if(position == 0) {
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedIds().put(0, true);
            } else {
                if(categoryAdapter.getSelectedIds().get(0)) {
                    categoryAdapter.getSelectedIds().put(0, false);
                    categoryAdapter.notifyItemChanged(0);
                }
            }
        }

        updateCountText();
    }

    /**
     * Acts only on the radio that became checked, so the one being unchecked in the same group
     * does not overwrite the saved preference.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(compoundButton.getId() == orderNormalRadio.getId() && b) {
            AppUtils.saveFilterPreference(getContext(), "order_type", 0);
        } else if(compoundButton.getId() == orderRandomRadio.getId() && b) {
            AppUtils.saveFilterPreference(getContext(), "order_type", 1);
        } else if(compoundButton.getId() == orderFavoriteRadio.getId() && b) {
            AppUtils.saveFilterPreference(getContext(), "order_type", 2);
        } else if(compoundButton.getId() == showNonFavoriteRadio.getId() && b) {
            AppUtils.saveFilterPreference(getContext(), "show_type", 0);
        } else if(compoundButton.getId() == showAllRadio.getId() && b) {
            AppUtils.saveFilterPreference(getContext(), "show_type", 1);
        }
    }

    /**
     * Next only checks whether the chosen source has cards, and Start launches the session.
     * onCreateDialog makes only one of the two visible in each mode.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == IdRes.next_button)
            checkCards();
        else if(view.getId() == IdRes.start_button)
            startSession();
    }

    /**
     * Reads the arguments and loads only the data the mode needs: mode 2 loads everything, and
     * mode 1 loads what its set's source needs. super.onCreate runs after this setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured before any count is loaded, so the history counts and the later history cutoffs
        // use the same reference time.
        now = System.currentTimeMillis();

        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            screenType = getArguments().getInt("type");
            currentSet = getArguments().getParcelable("set");
        }

        database = AppDatabaseHelper.getInstance(getActivity(), null);

        if(mode == 2) {
            loadDatabaseCount();
            loadHistoryCounts();
            loadBookmarkItems();
            loadRandomItems();
        } else if (mode == 1) {
            // For a type 1 set only the data of its own source is loaded. The random source loads
            // categories only in category mode, matching setupCategoryList's early return.
            if(currentSet.getType() == 1) {
                if(currentSet.getSource() == -1) {
                    loadDatabaseCount();
                } else if(currentSet.getSource() == -2) {
                    loadBookmarkItems();
                } else if(currentSet.getSource() == -3) {
                    loadHistoryCounts();
                } else if(currentSet.getSource() == -4 && AppUtils.isCategoryModeEnabled(getContext())) {
                    loadRandomItems();
                }
            } else if(currentSet.getType() == 2) {
                customCount = 10;
            }
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, binds every widget, restores saved choices, then shows or hides rows by
     * mode, set type and screen type before wrapping the view in a dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_training_setup, null);

        sourceLayout     = view.findViewById(IdRes.source_layout);
        countLayout      = view.findViewById(IdRes.count_layout);
        bookmarkLayout   = view.findViewById(IdRes.bookmark_layout);
        categoryLayout   = view.findViewById(IdRes.category_layout);
        historyLayout    = view.findViewById(IdRes.history_layout);
        languageLayout   = view.findViewById(IdRes.language_layout);
        ttsLayout        = view.findViewById(IdRes.tts_layout);
        ttsCheckBox      = view.findViewById(IdRes.tts_checkbox);
        emptyText        = view.findViewById(IdRes.empty_text);
        bookmarkList     = view.findViewById(IdRes.bookmark_list);
        categoryList     = view.findViewById(IdRes.category_list);
        countText        = view.findViewById(IdRes.count_text);
        countInput       = view.findViewById(IdRes.count_input);

        queryInput = view.findViewById(IdRes.query_input);
        autoNextLayout = view.findViewById(IdRes.auto_next_layout);
        autoNextCheckBox = view.findViewById(IdRes.auto_next_checkbox);

        orderTypeLayout = view.findViewById(IdRes.order_type_layout);
        orderNormalRadio = view.findViewById(IdRes.order_normal);
        orderRandomRadio = view.findViewById(IdRes.order_random);
        orderFavoriteRadio = view.findViewById(IdRes.order_favorite);
        showTypeLayout = view.findViewById(IdRes.show_type_layout);
        showNonFavoriteRadio = view.findViewById(IdRes.show_non_favorite);
        showAllRadio = view.findViewById(IdRes.show_all);
        setTitleLayout = view.findViewById(IdRes.set_title_layout);
        setTitleText = view.findViewById(IdRes.set_title);
        Button startBtn = view.findViewById(IdRes.start_button);
        Button nextBtn  = view.findViewById(IdRes.next_button);

        dialogTitle = view.findViewById(IdRes.dialog_title);

        sourceSpinner = view.findViewById(IdRes.source_spinner);
        historySpinner = view.findViewById(IdRes.history_spinner);
        languageSpinner = view.findViewById(IdRes.language_spinner);

        // The radios are restored from order_type before their listener is attached, so restoring
        // does not write the preference back.
        orderNormalRadio.setChecked((int) AppUtils.getPreferenceValue(getContext(), "order_type", 0) == 0);
        orderRandomRadio.setChecked((int) AppUtils.getPreferenceValue(getContext(), "order_type", 0) == 1);
        orderFavoriteRadio.setChecked((int) AppUtils.getPreferenceValue(getContext(), "order_type", 0) == 2);

        orderNormalRadio.setOnCheckedChangeListener(this);
        orderRandomRadio.setOnCheckedChangeListener(this);
        orderFavoriteRadio.setOnCheckedChangeListener(this);

        showNonFavoriteRadio.setChecked((int) AppUtils.getPreferenceValue(getContext(), "show_type", 0) == 0);
        showAllRadio.setChecked((int) AppUtils.getPreferenceValue(getContext(), "show_type", 0) == 1);

        showNonFavoriteRadio.setOnCheckedChangeListener(this);
        showAllRadio.setOnCheckedChangeListener(this);

        nextBtn.setOnClickListener(this);
        startBtn.setOnClickListener(this);

        tintIcon(startBtn);

        // The TTS state, the count text and the auto-next state are each restored before their
        // listener is added, so only the user's own edits are saved.
        ttsCheckBox.setChecked((Boolean) AppUtils.getPreferenceValue(getContext(), "key_training_tts_state", true));

        ttsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppUtils.saveFilterPreference(getContext(), "key_training_tts_state", checked);
            }
        });

        countInput.setText((CharSequence) AppUtils.getPreferenceValue(getContext(), "last_flashcard_count", "10"));
        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Saves the raw text on every keystroke, including an empty or non-numeric value;
                // the parsing in startSession and loadCards falls back to 10 for those.
                AppUtils.saveFilterPreference(getContext(), "last_flashcard_count", String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        autoNextCheckBox.setChecked((Boolean) AppUtils.getPreferenceValue(getContext(), "key_quiz_auto_next_question_state", true));

        autoNextCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppUtils.saveFilterPreference(getContext(), "key_quiz_auto_next_question_state", checked);
            }
        });

        // show type options are only for training
        showTypeLayout.setVisibility(screenType == 1 ? View.VISIBLE : View.GONE);

        // Mode 1 hides the Next button and source picker. TTS shows only for training on supported
        // devices, and auto-next only for quiz.
        if(mode == 1) {
            dialogTitle.setText(StringIds.training_dialog_title);
            nextBtn.setVisibility(View.GONE);
            ttsLayout.setVisibility(screenType == 1 && AppUtils.isTtsSupported(getContext()) ? View.VISIBLE : View.GONE);
            autoNextLayout.setVisibility(screenType == 2 ? View.VISIBLE : View.GONE);

            // Source-based sets hide all filter rows first, then reopen only the row their source
            // uses and label the title with the source name.
            if(currentSet.getType() == 1) {
                orderTypeLayout.setVisibility(View.VISIBLE);
                setTitleLayout.setVisibility(View.VISIBLE);
                startBtn.setVisibility(View.VISIBLE);

                sourceLayout.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
                bookmarkLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.GONE);
                languageLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);

                if(currentSet.getSource() == -1) {
                    loadDatabaseCount();
                    setTitleText.setText(getString(StringIds.source) + ": " + getString(StringIds.source_database));
                } else if(currentSet.getSource() == -2) {
                    bookmarkLayout.setVisibility(View.VISIBLE);
                    setupBookmarkList();
                    setTitleText.setText(getString(StringIds.source) + ": " + getString(StringIds.source_bookmark));
                } else if(currentSet.getSource() == -3) {
                    historyLayout.setVisibility(View.VISIBLE);
                    setupHistorySpinner();
                    setTitleText.setText(getString(StringIds.source) + ": " + getString(StringIds.source_history));

                } else if(currentSet.getSource() == -4) {
                    // Random sets show the language and category pickers only when supported, and
                    // hide the count and order rows.
                    languageLayout.setVisibility(AppUtils.isTwoLanguageSupported(getContext()) ? View.VISIBLE : View.GONE);
                    categoryLayout.setVisibility(AppUtils.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
                    countText.setVisibility(View.GONE);
                    orderTypeLayout.setVisibility(View.GONE);

                    setupLanguageSpinner();
                    setupCategoryList();
                    setTitleText.setText(getString(StringIds.source) + ": " + getString(StringIds.source_random));
                }
                // Run after the source-specific setup so the count reads from initialised spinners
                // and adapters.
                updateCountText();
            } else if(currentSet.getType() == 2) {
                // Custom sets get a fixed title and no filter rows; the order and title rows and
                // the Start button stay visible.
                setTitleText.setText("Set (1)");
                orderTypeLayout.setVisibility(View.VISIBLE);
                setTitleLayout.setVisibility(View.VISIBLE);
                startBtn.setVisibility(View.VISIBLE);

                sourceLayout.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
                bookmarkLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.GONE);
                languageLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
            }
        } else if(mode == 2) {
            // Mode 2 sets up every list and spinner at once because the source spinner can switch
            // between all of them. Start, order and title rows stay hidden, so only Next is
            // usable.
            dialogTitle.setText(StringIds.quiz_dialog_title);
            orderTypeLayout.setVisibility(View.GONE);
            setTitleLayout.setVisibility(View.GONE);
            startBtn.setVisibility(View.GONE);
            sourceLayout.setVisibility(View.VISIBLE);
            countLayout.setVisibility(View.VISIBLE);

            ttsLayout.setVisibility(View.GONE);
            setupBookmarkList();
            setupSourceSpinner();
            setupHistorySpinner();
            setupLanguageSpinner();
            setupCategoryList();
        }

        // A plain Dialog with no title bar, closed by an outside touch and stretched to fill the
        // window.
        Dialog builder = new Dialog(getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(view);
        builder.setCanceledOnTouchOutside(true);
        builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return builder;
    }

    /**
     * A minimal spinner adapter over a label list. getItem returns the label string, which
     * sourcePosition compares against resources.
     */
    public static class LabelAdapter extends BaseAdapter {
        List<String> labels;
        LayoutInflater inflater;
        Context context;

        public LabelAdapter(Context context, List<String> labels) {
            this.context = context;
            this.labels = labels;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0; the spinners here are only ever read by position or label,
            // never by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call instead of reusing the passed view. BaseAdapter
            // routes the drop-down rows through this same method.
            View itemV = inflater.inflate(LayoutRes.spinner_item_label, null);
            TextView textView = itemV.findViewById(IdRes.label);
            textView.setText(labels.get(position));
            return itemV;
        }
    }
}
