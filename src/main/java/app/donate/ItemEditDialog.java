/*
 * Shows a full-screen dialog for adding a new dictionary entry or editing an existing one, chosen
 * by the EditMode that newInstance puts in the arguments bundle. onCreate reads those arguments,
 * loads the item through AppDatabaseHelper in UPDATE mode and settles the language. onCreateDialog
 * then inflates the layout, routes its buttons to this fragment's onClick and fills the fields.
 * Save goes to updateItem or saveNewItem, which write through the repository, report through
 * ItemSaveListener or ItemActionListener when one is set, and dismiss. Toolbar buttons wrap the
 * note selection in HTML tags, and popups pick the language and category, held in langId and
 * selectedCategory until save.
 */
package app.donate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.custom.DialogTitle;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.dictionary.SimpleTextWatcher;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;

import graphics.DrawableLoader;

import analytics.Analytics;

import format.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import ui.SelectableItemAdapter;

/**
 * Acts as its own click listener for the language row and the delete, restore, save and category
 * views; onClick tells them apart by view id.
 */
public class ItemEditDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The ID, title, mode and language-type keys carry newInstance arguments, while the two
     * language keys hold state written by onSaveInstanceState and read back in onCreate.
     */
    public static String ACTION_TYPE_KEY = "item_edit_key_action_type";
    public static String LANG_ID_KEY = "item_edit_lang_id";
    public static String LANG_ID_CHANGED_KEY = "item_edit_lang_id_changed";
    public static String KEY_ID_KEY = "item_edit_key_id";
    public static String KEY_TITLE_KEY = "item_edit_key_title";
    public static String KEY_LANG_TYPE_KEY = "item_edit_key_lang_type";

    /**
     * Copied from the arguments in onCreate; itemId is only used to load item in UPDATE mode, and
     * keyTitle prefills the title field.
     */
    int itemId;
    String keyTitle;
    /**
     * Caller's starting language; in ADD mode onCreate uses it when it is above -1, otherwise
     * language 0.
     */
    int langType;
    /**
     * Chosen language, 0 for the first and 1 for the second, as set by the language menu.
     */
    int langId;
    /**
     * Set once the user picks a language different from the current one. When it comes back true
     * from saved state, onCreate takes langId from that state instead of recomputing it.
     */
    boolean langChanged;
    /**
     * Loaded in UPDATE mode; it stays null in ADD mode or when the lookup yields nothing, and
     * onCreateDialog and the update, delete and restore paths check for that first.
     */
    DictItem item;
    EditMode mode;
    EditText noteInput;
    EditText titleInput;
    TextView langText;
    TextView categoryText;
    DialogTitle dialogTitle;

    LinearLayout langLayout;
    LinearLayout categoryLayout;
    Button deleteButton;
    Button restoreButton;
    Button saveButton;
    View categoryButton;
    AppDatabaseHelper dataRepository;
    /**
     * Category chosen in the picker; null means none, which saveNewItem rejects in category mode.
     * Its isNew flag marks a name typed by the user rather than one picked from the list.
     */
    SelectableItemAdapter.Item selectedCategory;

    /**
     * Logs a screen-shown event whenever an instance is constructed, including through newInstance
     * and when the framework recreates the fragment.
     */
    public ItemEditDialog() {
        Analytics.log(Analytics.AnalyticsScreen.EDIT, Analytics.Action.SHOWED, getContext());
    }

    /**
     * ADD creates a new entry; UPDATE edits the loaded item. It is stored in the arguments by name
     * and parsed back with valueOf.
     */
    public enum EditMode {
        ADD,
        UPDATE
    }

    ItemSaveListener saveListener;

    /**
     * ADD-mode outcomes: onItemCreated after a new entry is inserted, onItemReused when an entry
     * with the same title already exists and its id is passed back in place of a new row.
     */
    public interface ItemSaveListener {
        void onItemCreated(DictItem item);

        void onItemReused(DictItem item);
    }

    ItemActionListener actionListener;

    /**
     * UPDATE-mode outcomes; onItemDeleted receives only the id of the removed entry.
     */
    public interface ItemActionListener {
        void onItemUpdated(DictItem item);

        void onItemEdited(DictItem item);

        void onItemRestored(DictItem item);

        void onItemDeleted(int id);
    }

    /**
     * Builds the note text for an existing item. Edited or user-added bodies, and every body when
     * the compressor is unsupported, are turned straight into a String with the platform charset.
     * Otherwise the body is gunzipped and formatted with the title. updateItem calls this again to
     * detect an unchanged note, so both uses must derive the text the same way.
     */
    private String getItemText() {
        if (!AppUtils.isCompressorSupported(getActivity())
                || item.isEdited
                || item.isAdded
        ) {
            return new String(item.body);
        }

        String bodyUncompressed;

        try {
            bodyUncompressed = Helper.decompressGzip(item.body);
        } catch (Exception e) {
            e.printStackTrace();
            // A decompression failure formats the fixed word error instead of throwing, so the
            // note field still gets filled.
            bodyUncompressed = "error";
        }

        TextFormatter formatter = new TextFormatter(getContext());

        return formatter.format(item.title, bodyUncompressed);
    }

    /**
     * Runs after the user confirms deletion. On success, in category mode, the count of the
     * deleted item's category is recomputed before the listener is told; on failure only a toast
     * shows. The dialog closes either way.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (dataRepository.deleteItem(item.id)) {
            if (AppUtils.isCategoryModeEnabled(getContext())) {
                dataRepository.updateCategoryItemCount(item.categoryItem.id);
            }

            Toast.makeText(getContext(), StringIds.itemDeleted, Toast.LENGTH_SHORT).show();
            actionListener.onItemDeleted(item.id);
            Analytics.log(Analytics.AnalyticsScreen.EDIT, Analytics.Action.DELETED, getContext());
        } else {
            Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
        }

        ItemEditDialog.this.dismiss();
    }

    /**
     * Positive-button handler of the category picker. It copies the adapter's selection, or clears
     * it and shows the no-category label, so selectedCategory and the label always agree.
     */
    private void onCategoryChosen(SelectableItemAdapter adapter, DialogInterface dialog, int which) {
        if (adapter.getSelectedItem() != null) {
            selectedCategory = adapter.getSelectedItem();
            categoryText.setText(adapter.getSelectedItem().title);
        } else {
            selectedCategory = null;
            categoryText.setText(StringIds.noCategory);
        }
    }

    /**
     * Makes the search text a single new category row with id 0 and isNew true, selects it, and
     * makes it the only row. Clearing the search box fires the search watcher, which refills the
     * list with every category. setItems has to come after that, or the full list would replace
     * the new row.
     */
    private static void addCategoryFromText(EditText catImpSearch, SelectableItemAdapter adapter, View v) {
        List<SelectableItemAdapter.Item> categoryItems = new ArrayList<>();
        SelectableItemAdapter.Item item = new SelectableItemAdapter.Item(0, catImpSearch.getText().toString(), true);
        categoryItems.add(item);
        catImpSearch.setText("");
        adapter.setSelectedItem(item);
        adapter.setItems(categoryItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Packs the arguments onCreate reads back. Listeners are not part of the bundle and must be
     * attached with the setters after creation.
     */
    public static ItemEditDialog newInstance(int listItemId, String keyTitle, int langType, EditMode mode) {
        ItemEditDialog fragment = new ItemEditDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_ID_KEY, listItemId);
        args.putString(KEY_TITLE_KEY, keyTitle);
        args.putString(ACTION_TYPE_KEY, mode.toString());
        args.putInt(KEY_LANG_TYPE_KEY, langType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only items marked isAdded can be deleted; for a missing item or any other item the dialog
     * just closes. Otherwise deletion waits for the confirmation dialog.
     */
    private void onDeleteClicked() {
        if (item == null) {
            ItemEditDialog.this.dismiss();
            return;
        }

        if (!item.isAdded) {
            ItemEditDialog.this.dismiss();
            return;
        }

        Helper.showConfirmDialog(StringIds.confirmDelete, 0, getContext(), true, false, (dialog, which) -> {
            onDeleteConfirmed(dialog, which);
        });
    }

    /**
     * Restore discards the item's saved edit through deleteEdit. Only items with isEdited qualify;
     * for others the dialog just closes.
     */
    private void onRestoreClicked() {
        if (item == null) {
            ItemEditDialog.this.dismiss();
            return;
        }

        if (!item.isEdited) {
            ItemEditDialog.this.dismiss();
            return;
        }

        Helper.showConfirmDialog(StringIds.confirmRestore, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dataRepository.deleteEdit(item.id)) {
                    Toast.makeText(getContext(), StringIds.itemRestored, Toast.LENGTH_SHORT).show();
                    actionListener.onItemRestored(item);
                    Analytics.log(Analytics.AnalyticsScreen.EDIT, Analytics.Action.RESTORED, getContext());
                } else {
                    Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
                }

                ItemEditDialog.this.dismiss();
            }
        });
    }

    /**
     * The mode was fixed in onCreate from the arguments.
     */
    private void onSaveClicked() {
        if (mode == EditMode.UPDATE) {
            updateItem();
        } else {
            saveNewItem();
        }
    }

    /**
     * A click wraps the note's current selection in b tags, rewrites the whole field and moves the
     * cursor past the closing tag; a long click shows a hint instead. With no selection, start
     * equals end and an empty tag pair goes in at the cursor.
     */
    private void bindBoldButton(View view) {
        View btnBold = view;
        btnBold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int start = noteInput.getSelectionStart();
                int end = noteInput.getSelectionEnd();
                String boldTag = "<b>" + noteInput.getText().subSequence(start, end) + "</b>";
                try {
                    StringBuilder builder = new StringBuilder(noteInput.getText());
                    builder.delete(start, end);
                    builder.insert(start, boldTag);
                    noteInput.setText(builder.toString());
                    // The two tags add 7 characters, so end plus 7 is just past the closing tag:
                    // selecting 2 to 5 puts the opening tag at 2, the text at 5 to 8 and the
                    // cursor at 12. Math.min keeps it inside the text.
                    noteInput.setSelection(Math.min(end + 7, builder.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnBold.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getActivity(), StringIds.boldHint, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindHelpButton(View view) {
        View btnHelp = view;
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }

    /**
     * Same scheme as the bold button, with i tags.
     */
    private void bindItalicButton(View view) {
        View btnItalic = view;
        btnItalic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int start = noteInput.getSelectionStart();
                int end = noteInput.getSelectionEnd();
                String italicTag = "<i>" + noteInput.getText().subSequence(start, end) + "</i>";
                try {
                    StringBuilder builder = new StringBuilder(noteInput.getText());
                    builder.delete(start, end);
                    builder.insert(start, italicTag);
                    noteInput.setText(builder.toString());
                    // The i tags also add 7 characters in total, so the same offset lands after
                    // the closing tag.
                    noteInput.setSelection(Math.min(end + 7, builder.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnItalic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getActivity(), StringIds.italicHint, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindLinkButton(View view) {
        View btnLink = view;
        btnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLinkDialog();
            }
        });
    }

    /**
     * Same scheme as the bold button, with u tags.
     */
    private void bindUnderlineButton(View view) {
        View btnUnderline = view;
        btnUnderline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int start = noteInput.getSelectionStart();
                int end = noteInput.getSelectionEnd();
                String u_tag = "<u>" + noteInput.getText().subSequence(start, end) + "</u>";
                try {
                    StringBuilder builder = new StringBuilder(noteInput.getText());
                    builder.delete(start, end);
                    builder.insert(start, u_tag);
                    noteInput.setText(builder.toString());
                    // The u tags also add 7 characters, so end plus 7 again lands after the
                    // closing tag.
                    noteInput.setSelection(Math.min(end + 7, builder.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnUnderline.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getActivity(), StringIds.underlineHint, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Builds the category chooser: a search box that filters the subcategories, a list backed by
     * SelectableItemAdapter, and an add button for a typed name. The choice only reaches
     * selectedCategory when the positive button runs onCategoryChosen; closing the picker another
     * way keeps the earlier choice.
     */
    private void showCategoryPicker() {
        // Without a context the builder cannot be created, so a detached fragment shows nothing.
        if (getContext() == null)
            return;

        final SelectableItemAdapter adapter = new SelectableItemAdapter();
        // Loaded once; the search filter works on this list in memory rather than querying again.
        final List<DictItem> items = dataRepository.getSubCategories(CategoryInfo.getInstance());
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle("Select category or create");
        builder.setPositiveButton(StringIds.categorySelect, (dialog, which) -> {
            onCategoryChosen(adapter, dialog, which);
        });

        View dialogView = getLayoutInflater().inflate(LayoutRes.categoryPicker, null);
        builder.setView(dialogView);

        final Dialog dialog = builder.create();
        final EditText catImpSearch = (EditText) dialogView.findViewById(IdRes.categorySearch);
        final RecyclerView rv = (RecyclerView) dialogView.findViewById(IdRes.categoryList);
        final View catImpText = dialogView.findViewById(IdRes.categoryPrompt);
        final Button catImpAdd = (Button) dialogView.findViewById(IdRes.categoryAdd);

        catImpSearch.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<SelectableItemAdapter.Item> categoryItems = new ArrayList<>();
                for (DictItem item : items) {

                    // Case-insensitive match at the start of the title or at the start of any
                    // later word: typing co matches Color and Hot cocoa but not Taco.
                    if (item.title.toLowerCase().startsWith("" + s.toString().toLowerCase())
                            || item.title.toLowerCase().contains(" " + s.toString().toLowerCase())) {
                        categoryItems.add(new SelectableItemAdapter.Item(item.id, item.title, false));
                    }
                }

                adapter.setItems(categoryItems);
                adapter.notifyDataSetChanged();
                // The prompt view is visible only when the filter leaves no rows.
                catImpText.setVisibility(categoryItems.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        catImpAdd.setOnClickListener(v -> {
            addCategoryFromText(catImpSearch, adapter, v);
        });

        // The first list shows every subcategory, none of them marked new.
        List<SelectableItemAdapter.Item> selectableItems = new ArrayList<>();
        for (DictItem item : items) {
            selectableItems.add(new SelectableItemAdapter.Item(item.id, item.title, false));
        }

        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.setItems(selectableItems);
        rv.setAdapter(adapter);

        dialog.show();
    }

    /**
     * Renders the help string as HTML; API 24 and later use the overload with a mode flag, older
     * versions the one-argument form.
     */
    private void showHelpDialog() {
        Spanned styledText = Build.VERSION.SDK_INT >= 24 ?
                Html.fromHtml(getActivity().getResources().getString(StringIds.editHelpMessage), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(getActivity().getResources().getString(StringIds.editHelpMessage));

        new MaterialAlertDialogBuilder(getContext())
                .setTitle(StringIds.editHelpTitle)
                .setMessage(styledText)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a popup anchored on the language row. Its first two entries get the configured
     * language titles and icons loaded from each language's country code.
     */
    private void showLanguageMenu() {
        // inflate menu
        final PopupMenu popup = new PopupMenu(getActivity(), langLayout);
        popup.getMenuInflater().inflate(MenuRes.languageMenu, popup.getMenu());

        if (popup.getMenu().getItem(0) != null) {
            popup.getMenu().getItem(0).setTitle(AppUtils.getFirstLanguageTitle(getContext()));
            popup.getMenu().getItem(0).setIcon(DrawableLoader.load(getContext(),AppUtils.getFirstLanguageCountryCode(getContext())));
        }

        if (popup.getMenu().getItem(1) != null) {
            popup.getMenu().getItem(1).setTitle(AppUtils.getSecondLanguageTitle(getContext()));
            popup.getMenu().getItem(1).setIcon(DrawableLoader.load(getContext(), AppUtils.getSecondLanguageCountryCode(getContext())));
        }

        // need to call forceShowMenuIcons to show icons
        Helper.forceShowMenuIcons(popup);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The firstLanguage entry maps to langId 0 and any other to 1. langChanged is set
                // only when that differs from the current value and is never cleared here, so it
                // stays true after switching back.
                langText.setText(item.getItemId() == IdRes.firstLanguage ? AppUtils.getFirstLanguageShortAlias(getContext()) : AppUtils.getSecondShortTitleAlias(getContext()));
                int currentLangId = item.getItemId() == IdRes.firstLanguage ? 0 : 1;
                if (langId != currentLangId) {
                    langChanged = true;
                }

                langId = currentLangId;
                popup.dismiss();
                return false;
            }
        });

        popup.show();
    }

    private void showLinkDialog() {
        noteInput.getSelectionStart();
        noteInput.getSelectionEnd();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        // Not cancelable, so only OK or Cancel closes it.
        builder.setCancelable(false);

        View view = getActivity().getLayoutInflater().inflate(LayoutRes.linkInput, null, false);
        final EditText input = (EditText) view.findViewById(IdRes.linkInput);
        builder.setView(view);
        builder.setTitle(StringIds.insertLinkTitle);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank or whitespace-only URL leaves the note unchanged. Otherwise the
                // selection is wrapped in an anchor, and the cursor offset adds both tag lengths:
                // for x.org the opening tag is 16 characters, so selecting 0 to 4 puts the cursor
                // at 4 + 16 + 4 = 24.
                String url = input.getText().toString().trim();
                if (!TextUtils.isEmpty(url)) {
                    int start = noteInput.getSelectionStart();
                    int end = noteInput.getSelectionEnd();
                    String urlTag = "<a href=\"" + url + "\">";
                    String end_a = "</a>";
                    String url_tag = urlTag + noteInput.getText().subSequence(start, end) + end_a;
                    try {
                        StringBuilder builder = new StringBuilder(noteInput.getText());
                        builder.delete(start, end);
                        builder.insert(start, url_tag);
                        noteInput.setText(builder.toString());
                        noteInput.setSelection(Math.min(end + urlTag.length() + end_a.length(), builder.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // The empty handler only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Saves the note of an existing item. An item that already has an edit gets that edit's
     * description updated; any other item gets a new edit saved. Listeners and toasts follow only
     * on success, and the dialog closes in every case.
     */
    private void updateItem() {
        if (item == null) {
            ItemEditDialog.this.dismiss();
            return;
        }

        String desc = this.noteInput.getText().toString();

        // nothing to save when unchanged or empty
        if (getItemText().equals(desc) || desc.trim().isEmpty()) {
            ItemEditDialog.this.dismiss();
            return;
        }

        if (item.isEdited) {
            if (dataRepository.updateEditDescription(item, desc)) {
                Toast.makeText(getContext(), StringIds.itemUpdated, Toast.LENGTH_SHORT).show();

                if (actionListener != null) {
                    actionListener.onItemUpdated(item);
                }
                Analytics.log(Analytics.AnalyticsScreen.EDIT, Analytics.Action.UPDATED, getContext());
            }
        } else {
            if (dataRepository.saveEdit(item, desc, -1)) {
                Toast.makeText(getContext(), StringIds.itemEdited, Toast.LENGTH_SHORT).show();
                if (actionListener != null) {
                    actionListener.onItemEdited(item);
                }
                Analytics.log(Analytics.AnalyticsScreen.EDIT, Analytics.Action.EDITED, getContext());
            }
        }

        ItemEditDialog.this.dismiss();
    }

    /**
     * Validates, then inserts a new item. The title, the note and, in category mode, a category
     * are required, checked in that order; the first missing one gets focus and an error, and
     * nothing is saved.
     */
    private void saveNewItem() {
        if (titleInput.getText().toString().trim().equalsIgnoreCase("")) {
            titleInput.requestFocus();
            titleInput.setError(getString(StringIds.fieldRequired));
            return;
        }

        if (noteInput.getText().toString().trim().equalsIgnoreCase("")) {
            noteInput.requestFocus();
            noteInput.setError(getString(StringIds.fieldRequired));
            return;
        }

        if (AppUtils.isCategoryModeEnabled(getContext()) && selectedCategory == null) {
            categoryText.requestFocus();
            categoryText.setError(getString(StringIds.fieldRequired));
            return;
        }

        noteInput.clearFocus();
        titleInput.clearFocus();

        // The keyboard is hidden before the database work, only when some view in the activity
        // still has focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        int categoryId;
        if (AppUtils.isCategoryModeEnabled(getContext())) {
            // A typed category is inserted first and its returned id used. An existing one is used
            // directly after looking up an item with the same title in it; a match is passed to
            // onItemReused and the dialog closes without inserting.
            if (selectedCategory.isNew) { // if add category
                CategoryInfo category = new CategoryInfo();
                category.id = selectedCategory.id;
                category.title = selectedCategory.title;
                categoryId = dataRepository.addCategory(category);
            } else {
                categoryId = selectedCategory.id;
                int existingItemId = dataRepository.findItemIdByTitle(titleInput.getText().toString(), categoryId);
                if (existingItemId != -1) {
                    DictItem newItem = new DictItem();
                    newItem.id = existingItemId;
                    if (saveListener != null) {
                        saveListener.onItemReused(newItem);
                    }

                    ItemEditDialog.this.dismiss();
                    return;
                }
            }

            DictItem newItem = new DictItem();
            newItem.id = -1;
            newItem.title = titleInput.getText().toString();
            newItem.description = noteInput.getText().toString().trim();

            // The short-circuit skips assigning the category when the insert fails. Either failure
            // shows one toast and leaves the dialog open; success updates the category's count and
            // then notifies.
            if (!dataRepository.insertUserItem(newItem) || !dataRepository.setItemCategory(newItem.id, categoryId)) {
                Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
            } else {
                dataRepository.updateCategoryItemCount(categoryId);
                Toast.makeText(getContext(), StringIds.itemAdded, Toast.LENGTH_SHORT).show();

                if (saveListener != null) {
                    saveListener.onItemCreated(newItem);
                }
                Analytics.log(Analytics.AnalyticsScreen.EDIT, Analytics.Action.ADDED, getContext());
                ItemEditDialog.this.dismiss();
            }

        } else {
            // Without categories the item carries the chosen language, and the whole item goes to
            // getItemIdByTitle for the duplicate check.
            DictItem newItem = new DictItem();
            newItem.id = -1;
            newItem.title = titleInput.getText().toString();
            newItem.description = noteInput.getText().toString().trim();
            newItem.lang = langId;

            int existingItemId = -1;
            // A runtime failure in the lookup closes the dialog without saving.
            try {
                existingItemId = dataRepository.getItemIdByTitle(newItem);
            } catch (RuntimeException e) {
                ItemEditDialog.this.dismiss();
                return;
            }

            // Any id of 0 or more counts as an existing entry, which is passed to onItemReused
            // instead of being inserted; this branch does not dismiss.
            if (existingItemId > -1) {
                newItem.id = existingItemId;
                if (saveListener != null) {
                    saveListener.onItemReused(newItem);
                }

                return;
            }

            if (!dataRepository.insertUserItem(newItem)) {
                Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), StringIds.itemAdded, Toast.LENGTH_SHORT).show();
                if (saveListener != null) {
                    saveListener.onItemCreated(newItem);
                }
                Analytics.log(Analytics.AnalyticsScreen.EDIT, Analytics.Action.ADDED, getContext());
                ItemEditDialog.this.dismiss();
            }
        }
    }

    /**
     * Wraps the inflated layout in a plain Dialog, whose layout supplies its own title and
     * buttons. It relies on onCreate having set mode, item and langId, since visibility and
     * contents depend on them.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(LayoutRes.itemEdit, null);
        noteInput = (EditText) view.findViewById(IdRes.noteInput);
        titleInput = (EditText) view.findViewById(IdRes.titleInput);
        langText = (TextView) view.findViewById(IdRes.languageText);
        langLayout = (LinearLayout) view.findViewById(IdRes.languageLayout);
        categoryButton = view.findViewById(IdRes.categoryPrompt);
        categoryText = (TextView) view.findViewById(IdRes.categoryName);
        dialogTitle = (DialogTitle) view.findViewById(IdRes.dialogTitle);
        categoryLayout = (LinearLayout) view.findViewById(IdRes.categoryLayout);
        deleteButton = (Button) view.findViewById(IdRes.deleteButton);
        restoreButton = (Button) view.findViewById(IdRes.restoreButton);
        saveButton = (Button) view.findViewById(IdRes.saveButton);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        categoryButton.setOnClickListener(this);

        // The category button shows only in category mode, the language row only when two
        // languages are supported.
        categoryButton.setVisibility(AppUtils.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
        titleInput.setText(this.keyTitle == null ? "" : this.keyTitle);
        langLayout.setVisibility(AppUtils.isTwoLanguageSupported(getContext()) ? View.VISIBLE : View.GONE);
        langLayout.setOnClickListener(this);

        if (AppUtils.isTwoLanguageSupported(getContext())) {
            langText.setText(langId == 1 ? AppUtils.getSecondShortTitleAlias(getContext()) : AppUtils.getFirstLanguageShortAlias(getContext()));
        }

        // The category row is hidden in UPDATE mode, and the title reads as edit or add to match.
        categoryLayout.setVisibility(mode == EditMode.UPDATE ? View.GONE : View.VISIBLE);
        dialogTitle.setText(mode == EditMode.UPDATE ? StringIds.editItemTitle : StringIds.addItemTitle);
        // The note field starts empty when adding, or when the item failed to load.
        noteInput.setText(mode == EditMode.UPDATE && item != null ? getItemText() : "");

        bindBoldButton(view.findViewById(IdRes.boldButton));
        bindItalicButton(view.findViewById(IdRes.italicButton));
        bindUnderlineButton(view.findViewById(IdRes.underlineButton));
        bindLinkButton(view.findViewById(IdRes.linkButton));
        bindHelpButton(view.findViewById(IdRes.helpButton));

        // Restore appears only for edited items and delete only for user-added ones, matching the
        // checks in their click handlers.
        if (mode == EditMode.UPDATE && item != null) {
            restoreButton.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(item.isAdded ? View.VISIBLE : View.GONE);

            if (AppUtils.isCategoryModeEnabled(getContext())) {
                categoryText.setText(item.categoryItem.title);
            }

            // The category button is disabled for items not added by the user.
            if (!item.isAdded) {
                categoryButton.setEnabled(false);
            }
        } else {
            restoreButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        noteInput.clearFocus();
        titleInput.clearFocus();

        // The title bar is removed, outside touches cancel, and the window is stretched to fill
        // the screen both ways.
        Dialog chooseTagsLang = new Dialog(getActivity());
        chooseTagsLang.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chooseTagsLang.setContentView(view);
        chooseTagsLang.setCanceledOnTouchOutside(true);
        chooseTagsLang.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return chooseTagsLang;
    }

    /**
     * Each wired view must have a distinct id, because the first matching branch wins.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == langLayout.getId()) {
            showLanguageMenu();
        } else if (v.getId() == deleteButton.getId()) {
            onDeleteClicked();
        } else if (v.getId() == restoreButton.getId()) {
            onRestoreClicked();
        } else if (v.getId() == saveButton.getId()) {
            onSaveClicked();
        } else if (v.getId() == categoryButton.getId()) {
            showCategoryPicker();
        }
    }

    /**
     * Reads the arguments, gets the repository via getInstance and settles langId before
     * super.onCreate. A saved langChanged flag restores the picked language; otherwise UPDATE mode
     * takes the item's language and ADD mode the caller's langType, with 0 as fallback. For
     * example, langType -1 in ADD mode gives langId 0.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID_KEY);
            mode = EditMode.valueOf(getArguments().getString(ACTION_TYPE_KEY));
            keyTitle = getArguments().getString(KEY_TITLE_KEY);
            langType = getArguments().getInt(KEY_LANG_TYPE_KEY);
        }

        dataRepository = AppDatabaseHelper.getInstance(getActivity(), null);
        // savedInstanceState is null on first creation, which makes langChanged false.
        langChanged = savedInstanceState != null && savedInstanceState.getBoolean(LANG_ID_CHANGED_KEY);

        if (mode == EditMode.UPDATE) {
            // Loaded before the view exists; a null result is treated as a missing item in the
            // later checks.
            item = dataRepository.getItemDetails(itemId, false, false);
            if (langChanged) {
                langId = savedInstanceState.getInt(LANG_ID_KEY, 0);
            } else {
                langId = item != null ? item.lang : 0;
            }
        } else {
            if (langChanged) {
                langId = savedInstanceState.getInt(LANG_ID_KEY, 0);
            } else {
                langId = langType > -1 ? langType : 0;
            }
        }

        Analytics.log(Analytics.AnalyticsScreen.EDIT_MANAGER, Analytics.Action.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    /**
     * Listeners live only in fields, not in the arguments, so a recreated fragment has none until
     * they are set again; the add and update paths check for null.
     */
    public void setSaveListener(ItemSaveListener listener) {
        saveListener = listener;
    }

    public void setActionListener(ItemActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Keeps the language and its changed flag so onCreate can restore the picked language after
     * recreation; the other fields are rebuilt from the arguments.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LANG_ID_KEY, langId);
        outState.putBoolean(LANG_ID_CHANGED_KEY, langChanged);
    }
}
