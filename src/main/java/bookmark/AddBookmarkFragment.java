/*
 * Shows a full-screen dialog that lists every stored bookmark as a checkable row, lets the user
 * create a new bookmark from a title and a color, and on confirm links one or more items to the
 * checked bookmarks. onCreate reads the item ids and AddMode from the arguments and loads the
 * bookmarks on a background task, while onCreateDialog inflates the views; whichever of the two
 * finishes last attaches the adapter to the recycler. The database writes in submitItems run on a
 * thread-pool task, and each change is reported to the hosting BaseScreen as a history command
 * posted back to the UI thread. In ADD_ITEM mode the bookmarks already holding the single item
 * start checked and are sorted to the top, and unchecking one of them removes its link.
 */
package bookmark;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dictionary.BaseScreen;
import app.dictionary.DictItem;
import app.dictionary.HistoryCommands;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import analytics.Analytics;
import ui.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddBookmarkFragment extends DialogFragment implements BookmarkAdapter.SelectionListener, View.OnClickListener, ColorPickerDialogListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate; the mode is stored by its enum
     * name so that AddMode.valueOf can restore it.
     */
    public static String itemKeyId = "item_key_id";
    public static String actionTypeKey = "action_type";
    /**
     * Ids of the items being bookmarked; the ADD_ITEM branch of submitItems acts only when this
     * holds exactly one id.
     */
    int[] itemIds;
    BaseScreen listener;
    BookmarkAdapter adapter;
    AppDatabaseHelper repository;
    /**
     * All bookmarks loaded in onCreate, also used by the adapter as its backing list, so an insert
     * here has to be followed by an adapter notification.
     */
    List bookmarks;
    /**
     * Bookmarks that already hold the single item in ADD_ITEM mode; it stays null in ADD_ITEMS
     * mode and before loading ends, and while null the ADD_ITEM branch of submitItems does
     * nothing.
     */
    List preselected;
    EditText titleInput;
    ImageView colorPreview;
    Button confirmButton;
    RecyclerView recyclerView;
    /**
     * Color for the next bookmark made from the title field; it starts random and is replaced by a
     * new random color after each creation.
     */
    int selectedColor;
    AddMode mode;
    private DismissCallback callback;

    /**
     * Packs the ids and mode into the arguments so that they are restored when the framework
     * recreates the fragment.
     */
    public static AddBookmarkFragment newInstance(int[] id, AddBookmarkFragment.AddMode mode) {
        AddBookmarkFragment f = new AddBookmarkFragment();
        Bundle b = new Bundle();
        b.putIntArray(itemKeyId, id);
        b.putString(actionTypeKey, mode.toString());
        f.setArguments(b);
        return f;
    }

    /**
     * Shows the number of checked bookmarks on the confirm button, for example the label followed
     * by " (3)" for three checked rows and the plain label for none. Both null checks matter
     * because this runs from onCreateDialog, the loading task and selection changes, in no fixed
     * order.
     */
    private void updateButtonText() {
        if (adapter != null) {
            if (confirmButton != null)
                confirmButton.setText(adapter.getSelectedIds().size() == 0 ? getString(StringIds.confirmLabel) : getString(StringIds.confirmLabel) + " (" + adapter.getSelectedIds().size() + ")");
        }
    }

    /**
     * A non-blank title still in the field is saved as a new bookmark first; addBookmark also
     * checks it, so it is included in the links written below.
     */
    private void submitItems() {
        if (!titleInput.getText().toString().trim().isEmpty())
            addBookmark();

        if (mode == AddMode.ADD_ITEMS && adapter != null) {
            // Links every item id to every checked bookmark found in the loaded list, on a
            // thread-pool thread; for example, two item ids and three checked bookmarks give six
            // addBookmarkItem calls.
            new BaseTask() {
                protected String runTask(String... params) {
                    boolean done = false;

                    for (int itemId : itemIds) {

                        List<Folder> threadItems = new ArrayList<>();
                        for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                            int id = adapter.getSelectedIds().keyAt(i);

                            // Finds the loaded entry with a probe ThreadItem built from the
                            // checked id; ids that are not found in the list are skipped.
                            int index = bookmarks.indexOf(new ThreadItem(id));
                            if (index >= 0) {
                                ThreadItem mainItem = (ThreadItem) bookmarks.get(index);
                                Folder value = new Folder();
                                value.latest = mainItem;
                                value.details = new DictItem(itemId);
                                if (repository.addBookmarkItem(value)) {
                                    threadItems.add(value);
                                }
                                done = true;
                            }
                        }

                        // Only links the repository accepted are reported, each one posted to the
                        // UI thread because this loop runs in the background; nothing is posted if
                        // the activity is already gone.
                        for (Folder item : threadItems) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null && item != null) {
                                            listener.onAttachedTo(new HistoryCommands.AddBookmarkItemCommand(6, item));
                                        }
                                    }
                                });
                        }
                    }


                    // A non-null result tells onTaskResult to show the success toast and log the
                    // action; null means no checked bookmark was matched.
                    return done ? " " : null;
                }

                protected void onTaskResult(String result) {
                    if (result != null) {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), StringIds.itemsAddedMessage, Toast.LENGTH_SHORT).show();
                            Analytics.log(Analytics.AnalyticsScreen.BOOKMARK, Analytics.Action.ADD_ITEMS, getContext());
                        }
                    }
                    // The callback and dismissal run whether or not anything changed; dismiss is
                    // wrapped because the fragment may have been detached or had its state saved
                    // while the task ran.
                    if (callback != null)
                        callback.onDismiss();
                    try {
                        dismiss();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    // Adapts the untyped AsyncTask hooks to runTask and onTaskResult by casting
                    // the params and the result.
                    return runTask((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onTaskResult((String) result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        } else if (mode == AddMode.ADD_ITEM) {
            // Edits the links of a single item against its current bookmarks; the preselected
            // check means a confirm before loading has finished does nothing.
            if (preselected != null && adapter != null && itemIds != null && itemIds.length == 1) {

                new BaseTask() {
                    protected String runTask(String... params) {
                        boolean done = false;

                        int itemId = itemIds[0];
                        List<Folder> threadItems = new ArrayList<>();
                        for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                            int id = adapter.getSelectedIds().keyAt(i);

                            // Only bookmarks checked now that did not already hold the item get a
                            // new link; the ones it already belonged to are left as they are.
                            if (!preselected.contains(new ThreadItem(id))) {

                                int index = bookmarks.indexOf(new ThreadItem(id));
                                if (index >= 0) {
                                    ThreadItem mainItem = (ThreadItem) bookmarks.get(index);
                                    Folder value = new Folder();
                                    value.latest = mainItem;
                                    value.details = new DictItem(itemId);
                                    if (repository.addBookmarkItem(value)) {
                                        threadItems.add(value);
                                        done = true;
                                    }
                                }
                            }
                        }

                        for (Folder item : threadItems) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null && item != null) {
                                            listener.onAttachedTo(new HistoryCommands.AddBookmarkItemCommand(6, item));
                                        }
                                    }
                                });
                        }

                        // Removes the item from each bookmark that held it but is now unchecked; a
                        // bookmark that is still checked, or a removal that changed no rows, is
                        // skipped without setting done.
                        for (ThreadItem item : (List<ThreadItem>) preselected) {
                            if (adapter.getSelectedIds().get(item.id) || repository.removeBookmarkItem(item.id, itemId) <= 0)
                                continue;
                            done = true;
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.onAttachedTo(new HistoryCommands.RemoveBookmarkItemCommand(6, item.id, itemId));
                                    }
                                });
                        }


                        return done ? " " : null;
                    }

                    protected void onTaskResult(String result) {
                        if (result != null) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), StringIds.bookmarksUpdatedMessage, Toast.LENGTH_SHORT).show();
                                Analytics.log(Analytics.AnalyticsScreen.BOOKMARK, Analytics.Action.ADD_ITEM, getContext());
                            }
                        }
                        if (callback != null)
                            callback.onDismiss();
                        try {
                            dismiss();
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return runTask((String[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onTaskResult((String) result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }
        }


    }

    /**
     * Opens the color picker seeded with the current color, with the alpha slider hidden; the
     * chosen color comes back through onColorSelected. Nothing opens once the activity is gone or
     * finishing, and a failure while showing is recorded to Crashlytics instead of being thrown.
     */
    private void showColorPicker() {

        ColorPickerDialog pickerDialog = ColorPickerDialog.newBuilder().setShowAlphaSlider(false).setColor(selectedColor).create();
        pickerDialog.setColorPickerDialogListener(this);

        if (getActivity() != null && !getActivity().isFinishing())
            try {
                pickerDialog.show(getActivity().getSupportFragmentManager(), "color-picker-dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /* action methods */
    private void addBookmark() {

        // A blank title only marks the field with an error, and no bookmark is created.
        if (titleInput.getText().toString().trim().isEmpty()) {
            titleInput.setError(getString(StringIds.emptyTitleError));
            return;
        }

        ThreadItem item = new ThreadItem();
        item.title = titleInput.getText().toString().trim();
        item.color = selectedColor;
        item.count = 1;
        // Creation time is stored in whole seconds since the epoch, narrowed to an int.
        item.createdAt = (int) (System.currentTimeMillis() / 1000L);

        // A negative id from the repository means the insert failed; the list, the selection and
        // the form then stay unchanged.
        int id = (int) repository.addBookmark(item);
        if (id < 0) return;
        item.id = id;
        // The new entry goes to the top of the shared list and is checked at once, so the next
        // confirm links the items to it as well.
        bookmarks.add(0, item);
        recyclerView.scrollToPosition(0);
        adapter.getSelectedIds().put(item.id, true);
        updateButtonText();
        adapter.notifyItemInserted(0);
        if (listener != null) {
            listener.onAttachedTo(new HistoryCommands.AddBookmarkCommand(6, item));
        }

        // Clears the form and picks a fresh random color for the next bookmark.
        titleInput.setText("");
        selectedColor = randomColor();
        colorPreview.setColorFilter(selectedColor);

        Analytics.log(Analytics.AnalyticsScreen.BOOKMARK, Analytics.Action.NEW, getContext());
    }

    /**
     * Picks an entry of the library's material palette by taking a random value in [0, 100) modulo
     * the palette length; for a palette of 10 entries, 57.3 gives index 7.
     */
    public static int randomColor() {
        return ColorPickerDialog.MATERIAL_COLORS[(int) ((Math.random() * 100) % ColorPickerDialog.MATERIAL_COLORS.length)];
    }

    /**
     * The callback runs once a confirm task has finished, just before the dialog dismisses itself;
     * the close button and outside taps dismiss without calling it.
     */
    public void setCallback(DismissCallback callback) {
        this.callback = callback;
    }

    /**
     * Called by the adapter after each toggle, so the confirm button always shows the current
     * number of checked rows.
     */
    @Override
    public void onSelectionChanged(RecyclerView.Adapter adapter, int position) {

        updateButtonText();
    }

    /**
     * Result of the picker opened by showColorPicker; it affects only the next bookmark created
     * and its preview.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        selectedColor = color;
        colorPreview.setColorFilter(selectedColor);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Routes the four buttons that onCreateDialog wires to this listener by their view ids.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.colorButton) {
            showColorPicker();
        } else if (v.getId() == IdRes.addButton) {
            addBookmark();
        } else if (v.getId() == IdRes.closeButton) {
            dismiss();
        } else if (v.getId() == IdRes.confirmButton) {
            submitItems();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The database helper is fetched first because the loading task below reads from it.
        repository = AppDatabaseHelper.getInstance(getActivity(), null);


        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(itemKeyId);
            // valueOf throws when the stored name is missing or not an AddMode name; newInstance
            // always stores a valid one.
            mode = AddMode.valueOf(getArguments().getString(actionTypeKey));
        }

        // Loads the bookmarks in the background and builds the adapter once the result is
        // delivered back to the fragment.
        new BaseTask() {
            protected String runTask(String... params) {
                // getting all bookmarks
                bookmarks = repository.getAllBookmarks();

                if (mode == AddMode.ADD_ITEM && itemIds != null && itemIds.length == 1) {
                    preselected = repository.getBookmarks(itemIds[0]);

                    if (preselected.size() > 0)
                        Collections.sort(bookmarks, new Comparator() {
                            @Override
                            public int compare(Object o, Object t1) {
                                ThreadItem one = (ThreadItem) o;
                                ThreadItem two = (ThreadItem) t1;
                                boolean oneChecked = preselected.contains(one);
                                boolean twoChecked = preselected.contains(two);

                                if (oneChecked && twoChecked || !oneChecked && !twoChecked) {
                                    return 0;
                                }
                                if (twoChecked) {
                                    return 1;
                                }
                                return -1;
                            }
                        });
                }
                return null;
            }

            protected void onTaskResult(String result) {
                super.onPostExecute(result);
                // The adapter is built only while the fragment still has an activity; if the
                // recycler does not exist yet, onCreateDialog attaches the adapter later.
                if (getActivity() != null && bookmarks != null) {
                    adapter = new BookmarkAdapter(getContext(), AddBookmarkFragment.this, bookmarks);
                    adapter.setCountEnabled(true);
                    if (recyclerView != null) recyclerView.setAdapter(adapter);
                    // Bookmarks that already hold the item start checked, so unchecking one later
                    // is what triggers removal in submitItems.
                    if (preselected != null && preselected.size() > 0) {
                        for (ThreadItem item : (List<ThreadItem>) preselected) {
                            adapter.getSelectedIds().put(item.id, true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    updateButtonText();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runTask((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onTaskResult((String) result);
            }
        }.execute(new String[]{""});


        Analytics.log(Analytics.AnalyticsScreen.BOOKMARK_MANAGER, Analytics.Action.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the view becomes the content of a plain Dialog.
        View view = getActivity().getLayoutInflater().inflate(LayoutRes.bookmarkPickerDialog, null);

        // The host activity has to implement BaseScreen, since the cast fails otherwise; it
        // receives every history command this fragment emits.
        listener = (BaseScreen) getActivity();

        recyclerView = view.findViewById(IdRes.recyclerView);
        colorPreview = view.findViewById(IdRes.colorPreview);
        titleInput = view.findViewById(IdRes.titleInput);
        confirmButton = view.findViewById(IdRes.confirmButton);

        view.findViewById(IdRes.closeButton).setOnClickListener(this);
        view.findViewById(IdRes.addButton).setOnClickListener(this);
        view.findViewById(IdRes.colorButton).setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);


        // Covers the case where loading finished before the views existed.
        if (adapter != null)
            recyclerView.setAdapter(adapter);

        selectedColor = randomColor();
        colorPreview.setColorFilter(selectedColor);

        updateButtonText();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Sized to fill the screen after setContentView; the window is checked because getWindow
        // can return null.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    /**
     * ADD_ITEM edits the links of one item, both adding and removing; ADD_ITEMS only adds links
     * for any number of items.
     */
    public enum AddMode {ADD_ITEM, ADD_ITEMS}

    public interface DismissCallback {
        void onDismiss();
    }

}
