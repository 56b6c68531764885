/*
 * Shows one dictionary item and the actions around it. onCreate stores the item id from the
 * arguments and may record a history entry. onCreateView loads the item and its note, inflates one
 * of three layouts picked by package name, and builds the description text on a background thread:
 * optional gunzip, formatting, then either JSON into a WebView or HTML into a TextView with link
 * spans. A horizontal toolbar of SettingItems and a lazily built "more" popup both reach
 * onItemTap, which dispatches on the item's numeric id to favorite, bookmark, share, note,
 * navigation, text size, speech, edit, history and copy actions. Speech goes through the
 * SpeechManager instance, and its SpeechListener callbacks are posted back to the UI thread.
 * Changes are reported to the host as HistoryCommands objects. The `description` field holds the
 * built text, and the navigation paths null it before asking the host to switch items.
 */
package app.bravolor.description;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import app.donate.HistoryDialog;
import app.donate.ItemEditDialog;
import app.donate.ToolbarDialog;
import app.donate.WordGeneratorDialog;
import app.dictionary.BaseMenuFragment;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.dictionary.HistoryCommands;
import app.dictionary.ItemListAdapter;
import app.dictionary.PageRef;
import app.dictionary.PlainItem;
import app.dictionary.SettingItem;
import app.dictionary.SettingItemRegistry;
import app.dictionary.ShareItem;
import app.dictionary.ToggleItem;
import app.notes.Note;
import app.notes.NoteEditDialog;
import app.resources.AppResources;
import app.resources.AttrIds;
import app.resources.AuthThemeRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.SlideAnimations;
import app.resources.StringIds;
import app.tts.SpeechListener;
import app.tts.SpeechManager;
import app.tts.SpeechPlayer;
import app.tts.TtsState;
import bookmark.AddBookmarkFragment;
import bookmark.Folder;
import bookmark.ThreadItem;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAdsLayout;
import com.bravolor.mainmodel.custom.JellyBeanSpanFixTextView;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.DialogChoicePreference;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.SearchFilters;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import format.TextFormatter;
import graphics.DrawableLoader;

import it.sephiroth.android.library.xtooltip.ClosePolicy;
import it.sephiroth.android.library.xtooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ui.BaseTask;
import ui.StrikeListTagHandler;

/**
 * Registers itself as the listener for URL clicks, speech events, view clicks and long clicks,
 * note dialogs, item edit dialogs and toolbar item actions, so all of those callbacks land in this
 * one object and share its fields.
 */
public class DescriptionFragment extends BaseMenuFragment implements Helper.UrlClickListener, SpeechListener, View.OnClickListener, NoteEditDialog.NoteChangeListener, View.OnLongClickListener, ItemEditDialog.ItemActionListener, ItemListAdapter.OnItemActionListener {

    /**
     * Key for the item id in the arguments Bundle written by newInstance and read back in
     * onCreate.
     */
    private static String ITEM_ID_KEY = "item_id";
    /**
     * Key written as true into the saved-state Bundle by onSaveInstanceState and read back into
     * stateSaved by onCreate.
     */
    private static String ANIM_FINISHED_KEY = "key_anim_finished";
    ImageView moreButton;
    TextView titleLabel;
    JellyBeanSpanFixTextView descriptionView;
    ScrollView rootScroll;
    NestedScrollView descriptionScroll;
    LinearLayout contentLayout;
    PopupMenu popupMenu = null;
    DictItem word;
    TextView fullTitleLabel;
    View popupAnchor;
    private int itemId;
    /**
     * firstOpen is true from onCreate until the end of the first onCreateView; it picks the
     * slide-up content animation in loadStates and limits the stats report to the first view.
     * instantAnimation set to true makes the play button rotations in animatePlayIn and
     * animatePlayOut take 0 ms.
     */
    boolean firstOpen, stateSaved, instantAnimation;
    /**
     * Typed references to toolbar entries, resolved by findItem in loadStates; each stays null
     * when that entry is not in the toolbar, and the code that uses them checks for that.
     */
    DialogChoicePreference favoriteItem;
    ToggleItem bookmarkItem;
    ShareItem noteItem;
    PlainItem speakTitleItem;
    PlainItem speakDescriptionItem;
    ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
    ImageView stopButton, playButton;
    FirebaseCrashlytics crashReporter;
    MovementMethod defaultMovement;
    ImageView languageIcon;
    SpeechManager ttsEngine;
    LinearLayout messageContainer;
    /**
     * Raw list shared with the adapter; showToolbarManager refills this same instance, so the
     * adapter sees the new entries without being replaced.
     */
    List items;
    RecyclerView recyclerView;
    PageRef statsRecord;
    /**
     * Touch points in descriptionView coordinates, recorded by the touch listener set up in
     * onCreateView; searchWord uses them to place the popup anchor.
     */
    private Point lastTouchDown, lastTouchUp;
    SearchResultCallback searchCallback;
    SelectionActionCallback selectionCallback;
    Note note;
    AppDatabaseHelper wordRepository;
    /**
     * Built description text. Null means it has not been built yet, and onCreateView then starts
     * the build task. The navigation paths null it before asking the host for another item.
     */
    SpannableString description;
    WebView webView;
    LinearLayout firstNotePanel, secondNotePanel;
    TextView firstNoteText, secondNoteText, adsTitleLabel;
    AppAdsLayout adsLayout;
    ImageView adsImage, infoButton;
    TextView adsSubtitleLabel;
    TextView sourceLabel;
    View sourceButton;
    ItemListAdapter adapter;

    /**
     * Reads the current size in pixels, adds one pixel and stores the result, so 42 px becomes 43
     * px and later views open at that size through onCreateView.
     */
    private void increaseTextSize() {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getTextSize() + 1);
        AppUtils.setDescriptionTextSize(getActivity(), descriptionView.getTextSize());
    }

    private void onVoiceClicked(View view) {
        playVoiceFile();
    }

    /**
     * Touch listener on descriptionView's scroll container: on ACTION_UP it stores scrollY under a
     * per-item key, for item 42 "item_42_scroll_view_y_value". restoreScrollPosition reads the
     * same key back. It returns false so the scroll view still handles the gesture.
     */
    private boolean saveScrollPosition(View item, MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP) {
            if (getContext() != null)
                AppUtils.setIntPreference(getContext(), String.format("item_%s_scroll_view_y_value", itemId), descriptionScroll.getScrollY());
        }
        return false;
    }

    /**
     * Called on the UI thread after an utterance error; it clears the active marker on both speak
     * toolbar entries.
     */
    private void resetPlayback() {
        updateSpeakState(7);
    }

    /**
     * Callback handed to host.togglePanel by reloadDescription; it passes this item's id to
     * host.onIndexSelected.
     */
    private void clearHighlight() {
        host.onIndexSelected(word.id);
    }

    /**
     * Tapping a speak action while anything is speaking stops all speech instead of starting more.
     * With no selection the given text is spoken in the given language. With a selection, only the
     * selected range is spoken, except when anchor is null, in which case the whole given text is
     * spoken in the first language.
     */
    private void speakSelection(final String text, final SpeechPlayer.Language lang, View anchor) {
        if (ttsEngine != null && ttsEngine.isAnySpeaking()) {
            ttsEngine.stopAll();
            updateSpeakState(2);
        } else if (descriptionView.getSelectionStart() == descriptionView.getSelectionEnd()) {
            speakText(null, lang, text);
        } else {
            // Single-language apps skip the language chooser and always speak the selected
            // substring in the first language.
            if (AppUtils.isMonolingual(getActivity())) {
                String text2 = descriptionView.getText().toString().substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());
                speakText(null, SpeechPlayer.Language.FIRST_LANG, text2);
                return;
            }
            // The anchor is null when the speak entry's toolbar row is not bound, so no popup can
            // be attached and the first language is used.
            if (anchor == null) {
                speakText(null, SpeechPlayer.Language.FIRST_LANG, text);
                return;
            }
            final PopupMenu popup = new PopupMenu(getActivity(), anchor);
            popup.getMenuInflater().inflate(MenuRes.ttsLanguages, popup.getMenu());
            // The first two entries of the inflated language menu get the first and second
            // language titles and flag drawables, keyed by each language's country code.
            if (popup.getMenu().getItem(0) != null) {
                popup.getMenu().getItem(0).setTitle(AppUtils.getFirstLanguageTitle(getContext()));
                popup.getMenu().getItem(0).setIcon(DrawableLoader.load(getContext(), AppUtils.getFirstLanguageCountryCode(getContext())));
            }
            if (popup.getMenu().getItem(1) != null) {
                popup.getMenu().getItem(1).setTitle(AppUtils.getSecondLanguageTitle(getContext()));
                popup.getMenu().getItem(1).setIcon(DrawableLoader.load(getContext(), AppUtils.getSecondLanguageCountryCode(getContext())));
            }
            // Popup menus hide icons by default; this forces the flag icons to show.
            Helper.forceShowMenuIcons(popup);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The selection is read again when a language is picked, so a selection
                    // changed while the popup was open is the one spoken.
                    String text2 = descriptionView.getText().toString().substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());
                    if (item.getItemId() == IdRes.speakFirstLanguage) {
                        speakText(null, SpeechPlayer.Language.FIRST_LANG, text2);
                        popup.dismiss();
                    } else {
                        speakText(null, SpeechPlayer.Language.SECOND_LANG, text2);
                        popup.dismiss();
                    }
                    Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.TTS, getContext());
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Marks the description speak entry active and the title entry inactive, rebinds both rows and
     * takes the bound description row as the popup anchor. The description is spoken in the
     * language opposite to word.lang: with word.lang 0 the title is spoken in FIRST_LANG and the
     * description in SECOND_LANG.
     */
    private void speakDescription() {
        View anchor = null;
        if (adapter != null) {
            if (speakTitleItem != null) {
                speakTitleItem.setHeader(false);
                int index = items.indexOf(speakTitleItem);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                }
            }
            if (speakDescriptionItem != null) {
                speakDescriptionItem.setHeader(true);
                int index = items.indexOf(speakDescriptionItem);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                    // The holder is null when the item is not bound. The item is in the
                    // horizontal toolbar list.
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                    if (holder != null) anchor = holder.itemView;
                }
            }
        }
        String text = descriptionView.getText().toString();
        SpeechPlayer.Language lang = (word.lang == 0 ? SpeechPlayer.Language.SECOND_LANG : SpeechPlayer.Language.FIRST_LANG);
        speakSelection(text, lang, anchor);
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.TTS, getContext());
    }

    /**
     * Mirror of speakDescription. It marks the title entry active and speaks word.title in the
     * language word.lang points to: 0 gives FIRST_LANG, anything else gives SECOND_LANG.
     */
    private void speakTitle() {
        View anchor = null;
        if (adapter != null) {
            if (speakTitleItem != null) {
                speakTitleItem.setHeader(true);
                int index = items.indexOf(speakTitleItem);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                    if (holder != null) anchor = holder.itemView;
                }
            }
            if (speakDescriptionItem != null) {
                speakDescriptionItem.setHeader(false);
                int index = items.indexOf(speakDescriptionItem);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }
        DictItem currentWord = word;
        String text = currentWord.title;
        SpeechPlayer.Language lang = (currentWord.lang == 0 ? SpeechPlayer.Language.FIRST_LANG : SpeechPlayer.Language.SECOND_LANG);
        speakSelection(text, lang, anchor);
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.TTS, getContext());
    }

    /**
     * Only way the item id reaches the fragment; onCreate reads it back from the arguments under
     * ITEM_ID_KEY.
     */
    public static DescriptionFragment newInstance(int itemId) {
        DescriptionFragment fragment = new DescriptionFragment();
        Bundle args = new Bundle();
        args.putInt(ITEM_ID_KEY, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks SearchFilters for the next item off the main thread and keeps the returned count in a
     * field that the result step reads. A result below 1 shows a toast. Otherwise the result is
     * passed to host.onCountChanged, the same host call searchWord and onUrlClick make with an
     * item id, but only when the description has already been built.
     */
    private void loadNextWord() {
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.NEXT, getContext());
        // The thread pool executor lets this query run alongside other AsyncTasks instead of
        // waiting behind them on the serial executor.
        new BaseTask() {
            int count;                 // scratch data for handleResult

            protected String runQuery(String... params) {
                count = SearchFilters.search(getContext(), word.id, WordGeneratorDialog.GeneratorType.TYPE_NEXT);
                return null;
            }

            protected void handleResult(String result) {
                int matches = count;
                if (matches < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), StringIds.noNextWord, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (description != null) {
                    description = null;
                    if (host != null) {
                        host.onCountChanged(matches);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // AsyncTask hands over an Object[]; copying it into a String[] fits runQuery's
                // varargs signature. The single empty string passed in is not read.
                return runQuery(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((String) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Same flow as loadNextWord with the previous-item generator, but the result goes to
     * host.onItemChosen with ENTER_FROM_LEFT instead of onCountChanged.
     */
    private void loadPreviousWord() {
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.PREVIOUS, getContext());
        new BaseTask() {
            int count;                 // scratch data for handleResult

            protected String runQuery(String... params) {
                count = SearchFilters.search(getContext(), word.id, WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS);
                return null;
            }

            protected void handleResult(String result) {
                int matches = count;
                if (matches < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), StringIds.noPreviousWord, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (description != null) {
                    description = null;
                    if (host != null) {
                        host.onItemChosen(matches, MainActivity.SlideDirection.ENTER_FROM_LEFT);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runQuery(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((String) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Shared by the edit, update and restore callbacks: asks the host to toggle its panel off and
     * run clearHighlight afterwards.
     */
    private void reloadDescription() {
        host.togglePanel(() -> clearHighlight(), false);
    }

    /**
     * Flips the host's play controls and rotates the play button to match. The opening turn goes 0
     * to 180 degrees and the closing turn 180 to 360, so a full open-and-close cycle ends in the
     * starting orientation.
     */
    private void togglePlayback() {
        if (host == null) return;
        if (!host.arePlayControlsShown()) {
            host.showPlayControls();
            animatePlayIn();
        } else {
            host.hidePlayControls();
            animatePlayOut();
        }
    }

    /**
     * With a selection, the selected range is shared, using offsets taken from descriptionView;
     * those offsets line up with word.description because the build task sets it to the displayed
     * text. Without a selection, text is assembled from the settings: title "cat", category
     * "Animals" and category mode on give "cat\nAnimals\n\n" followed by the description. The -1,
     * -1 range asks shareTextRange for the whole string.
     */
    private void shareDescription() {
        if (descriptionView != null && descriptionView.getSelectionStart() != descriptionView.getSelectionEnd()) {
            Helper.shareTextRange(word.description, descriptionView.getSelectionStart(), descriptionView.getSelectionEnd(), getActivity());
            Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.SHARE_TEXT, getContext());
        } else {
            String shareText = null;
            if (AppUtils.isCategoryModeEnabled(getActivity()) && word.categoryItem != null) {
                if (AppUtils.shouldIncludeTitle(getActivity())) {
                    shareText = word.title + "\n" + word.categoryItem.title + "\n\n" + word.description;
                } else {
                    shareText = word.description;
                }
            } else {
                if (AppUtils.shouldIncludeTitle(getActivity())) {
                    shareText = word.title + "\n\n" + word.description;
                } else {
                    shareText = word.description;
                }
            }
            Helper.shareTextRange(shareText, -1, -1, getActivity());
            Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.SHARE_TEXT, getContext());
        }
    }

    /**
     * Tapping OK makes the ads layout load again; cancelling leaves it as it is.
     */
    private void showAdsInfoDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(StringIds.adsInfoMessage).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (adsLayout != null) {
                    adsLayout.loadAds();
                }
            }
        });
        builder.show();
    }

    private void showBookmarkDialog() {
        // Opens the bookmark dialog for this single item in add mode; the host observes the
        // dialog's lifecycle.
        AddBookmarkFragment bookmarkDialog = AddBookmarkFragment.newInstance(new int[]{word.id}, AddBookmarkFragment.AddMode.ADD_ITEM);
        bookmarkDialog.getLifecycle().addObserver(host);
        bookmarkDialog.getLifecycle().addObserver(host);
        // DialogFragment.show can throw once the activity has saved its state, so the call is
        // skipped for a finishing activity and any exception is sent to the crash reporter.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookmarkDialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                e.printStackTrace();
                crashReporter.recordException(e);
            }
        }
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.BOOKMARK_MANAGER, getContext());
    }

    /**
     * The next, previous and random generator dialogs all use the tag "word_generator_manager" and
     * differ only in the generator type passed in.
     */
    private void showNextWordManager() {
        WordGeneratorDialog nextWordManager = WordGeneratorDialog.newInstance(word.id, WordGeneratorDialog.GeneratorType.TYPE_NEXT);
        nextWordManager.getLifecycle().addObserver(host);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                nextWordManager.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                crashReporter.recordException(e);
            }
        }
    }

    private void showNoteManager() {
        // This fragment is the dialog's listener, so note changes come back through onNoteAdded,
        // onNoteUpdated, onNoteDeleted and onDeleteNote.
        NoteEditDialog noteEditDialog = NoteEditDialog.newInstance(word.id);
        noteEditDialog.getLifecycle().addObserver(host);
        noteEditDialog.setListener(DescriptionFragment.this);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                noteEditDialog.show(getFragmentManager(), "note_manager");
            } catch (Exception e) {
                crashReporter.recordException(e);
            }
        }
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.NOTE_MANAGER, getContext());
    }

    private void showPreviousWordManager() {
        WordGeneratorDialog previousWordManager = WordGeneratorDialog.newInstance(word.id, WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS);
        previousWordManager.getLifecycle().addObserver(host);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                previousWordManager.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                crashReporter.recordException(e);
            }
        }
    }

    private void showRandomWordManager() {
        WordGeneratorDialog randomWordManager = WordGeneratorDialog.newInstance(word.id, WordGeneratorDialog.GeneratorType.TYPE_RANDOM);
        randomWordManager.getLifecycle().addObserver(host);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                randomWordManager.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                crashReporter.recordException(e);
            }
        }
    }

    /**
     * Shows a tooltip above the anchor with an arrow and overlay; any touch closes it and is
     * consumed. The style argument goes straight to the builder's text(); from onItemTap it is
     * item.getRank().
     */
    private void showTooltip(final View anchorView, int style) {
        if (getActivity() == null) return;
        final Tooltip.Builder builder = new Tooltip.Builder(getContext());
        builder.anchor(anchorView, 0, 0, true)
                .closePolicy(ClosePolicy.TOUCH_ANYWHERE_CONSUME)
                .text(style)
                .fadeDuration(500)
                .arrow(true)
                .overlay(true)
                .styleId(AuthThemeRes.tooltipStyle)
                .create()
                .show(anchorView, Tooltip.Gravity.TOP, true);
    }

    /**
     * The popup is built once and cached in popupMenu; the toolbar manager callbacks set popupMenu
     * back to null so the next tap rebuilds it from the new order. The toolbar-manager entry opens
     * that dialog. Every other entry goes to onItemTap as a new SettingItem with the menu id and a
     * null anchor, so the tooltip branch there does not run.
     */
    private void showMoreMenu() {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), moreButton, Gravity.CENTER);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == IdRes.toolbarManager)
                        showToolbarManager();
                    else
                        onItemTap(new SettingItem(menuItem.getItemId()), null);
                    return false;
                }
            });
            popupMenu.getMenuInflater().inflate(MenuRes.descriptionMore, popupMenu.getMenu());
            List<SettingItem> items = SettingItemRegistry.buildItems(getActivity());
            SettingItemRegistry.sortItems(items);
            // Entries are removed in place; stepping i back after each removal keeps the element
            // that slides into slot i from being skipped.
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isVisible() || items.get(i).isAvailable() || items.get(i).id == 15) {
                    items.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < items.size(); i++) {
                // Each entry is added with its list index as the menu order, so the popup keeps
                // the order set by sortItems.
                popupMenu.getMenu().add(1, items.get(i).id, i, items.get(i).titleRes).setIcon(items.get(i).iconRes);
            }
            Helper.forceShowMenuIcons(popupMenu);
        }
        popupMenu.show();
    }

    /**
     * Plays a bundled audio file for the current item through a new MediaPlayer; prepare() runs
     * synchronously on the calling thread.
     */
    private void playVoiceFile() {
        int id = word.id;
        try {
            // Voice files are looked up by item id, for example "voices/data_42.mp3" for item 42.
            // Any failure is reported to the crash reporter.
            AssetFileDescriptor afd = getActivity().getAssets().openFd("voices/data_" + id + ".mp3");
            MediaPlayer player = new MediaPlayer();
            long a = afd.getStartOffset();
            long b = afd.getLength();
            // openFd returns a window inside the APK, so the start offset and length must both be
            // passed; openFd only works on assets stored uncompressed and otherwise throws into
            // the catch.
            player.setDataSource(afd.getFileDescriptor(), a, b);
            player.prepare();
            player.setVolume(1f, 1f);
            player.start();
        } catch (Exception e) {
            crashReporter.recordException(e);
        }
    }

    /**
     * First checks that the requested language is switched on in the app settings and that the
     * engine reports it ready. If it is not, a snackbar names the language and the speak entries
     * are reset. After that the call works as a toggle: it starts speaking when nothing is playing
     * and stops all speech otherwise.
     */
    private void speakText(View anchor, SpeechPlayer.Language lang, String text) {
        if (getActivity() == null || getActivity().getResources() == null) return;
        boolean firstlangSupported = false, secondLangSupported = false;
        if (lang == SpeechPlayer.Language.FIRST_LANG) {
            firstlangSupported = AppUtils.isTtsFirstLangSupported(getActivity());
            firstlangSupported = firstlangSupported && ttsEngine.isReady(AppUtils.getTtsFirstLang(getActivity()));
            if (!firstlangSupported) {
                String name = AppUtils.getFirstLanguageTitle(getContext());
                String message = getActivity().getResources().getString(StringIds.ttsLanguageNotSupported, name);
                Helper.showSnackbarTextWithAction(messageContainer, message, null);
                updateSpeakState(3);
                return;
            }
        } else if (lang == SpeechPlayer.Language.SECOND_LANG) {
            secondLangSupported = AppUtils.isTtsSecondLangSupported(getActivity());
            secondLangSupported = secondLangSupported && ttsEngine.isReady(AppUtils.getTtsSecondLang(getActivity()));
            if (!secondLangSupported) {
                String name = AppUtils.getSecondLanguageTitle(getContext());
                String message = getActivity().getResources().getString(StringIds.ttsLanguageNotSupported, name);
                Helper.showSnackbarTextWithAction(messageContainer, message, null);
                updateSpeakState(4);
                return;
            }
        }
        if (!ttsEngine.isAnySpeaking()) {
            // Blank or whitespace-only text returns without starting the engine.
            if (text.trim().isEmpty()) return;
            Log.v("devtrace", "devtrace: speak: " + lang + " : " + text);
            ttsEngine.speak(getContext(), text, lang == SpeechPlayer.Language.FIRST_LANG ? AppUtils.getTtsFirstLang(getActivity()) : AppUtils.getTtsSecondLang(getActivity()));
        } else {
            if (ttsEngine != null)
                ttsEngine.stopAll();
            updateSpeakState(5);
        }
    }

    /**
     * Clears the active marker on both speak entries and rebinds their rows. It returns at once
     * when the adapter is null, as it is when onCreate calls it before any view exists.
     */
    private void updateSpeakState(int state) {
        if (adapter == null) return;
        if (speakTitleItem != null) {
            speakTitleItem.setHeader(false);
            int index = items.indexOf(speakTitleItem);
            if (index > -1) adapter.notifyItemChanged(index);
        }
        if (speakDescriptionItem != null) {
            speakDescriptionItem.setHeader(false);
            int index = items.indexOf(speakDescriptionItem);
            if (index > -1) adapter.notifyItemChanged(index);
        }
    }

    /**
     * Both callbacks reload the registry's entries into the same list instance the adapter holds,
     * scroll the toolbar back to its start, and run loadStates again so the typed item references
     * point at the new objects. They also drop the cached popup. A null from the registry leaves
     * the toolbar as it was.
     */
    private void showToolbarManager() {
        ToolbarDialog customItemDialog = ToolbarDialog.newInstance();
        customItemDialog.getLifecycle().addObserver(host);
        customItemDialog.setListener(new ToolbarDialog.OrderListener() {
            @Override
            public void onOrderSaved() {
                List<SettingItem> newItems = SettingItemRegistry.getItems(getActivity());
                if (newItems == null) return;
                items.clear();
                items.addAll(newItems);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                loadStates();
                popupMenu = null;
            }

            @Override
            public void onResetConfirmed() {
                List<SettingItem> newItems = SettingItemRegistry.getItems(getActivity());
                if (newItems == null) return;
                items.clear();
                items.addAll(newItems);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                loadStates();
                popupMenu = null;
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                customItemDialog.show(getFragmentManager(), "description_toolbar_manager");
            } catch (Exception e) {
                crashReporter.recordException(e);
            }
        }
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.TOOLBAR_MANAGER, getContext());
    }

    /**
     * With no favorite entry in the toolbar, the flag is flipped in memory between 1 and 0 and the
     * matching command is sent to the host. With the entry, a choice dialog decides, and only its
     * callbacks change the flag.
     */
    private void toggleFavorite() {
        if (favoriteItem == null) {
            if (word != null) {
                word.favorite = word.favorite == 1 ? 0 : 1;
                if (word.favorite == 1 && host != null)
                    host.onAttachedTo(new HistoryCommands.BookmarkCommand(getPageId(), word));
                else if (host != null)
                    host.onAttachedTo(new HistoryCommands.RemoveFavorite(getPageId(), word.id));
            }
            return;
        }
        favoriteItem.showChoiceDialog(word.favorite == 1, word.id, getContext(), new DialogChoicePreference.ChoiceCallback() {
            @Override
            public void onFavoriteRemoved() {
                if (word != null) word.favorite = 0;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (host != null)
                    host.onAttachedTo(new HistoryCommands.RemoveFavorite(getPageId(), word.id));
            }

            @Override
            public void onFavoriteAdded() {
                if (word != null) word.favorite = 1;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (host != null)
                    host.onAttachedTo(new HistoryCommands.BookmarkCommand(getPageId(), word));
            }
        });
    }

    /**
     * Shared by the stop button and openSource: asks the host to show no panel.
     */
    private void clearSelectionHighlight() {
        if (host != null)
            host.showPanel(null);
    }

    /**
     * Must run after the adapter exists, because findItem reads items and the favorite branch
     * notifies the adapter. It re-resolves the typed toolbar references, resets speech state and
     * refreshes the note panels and the bookmark badge. On the first open the content slides up
     * 200 px over 600 ms after a 100 ms delay; otherwise it is simply made visible.
     */
    private void loadStates() {
        if (AppUtils.isTtsSupported(getActivity()) && word != null) {
            AppUtils.getTtsFirstLang(getActivity());
            AppUtils.getTtsSecondLang(getActivity());
            ttsEngine = SpeechManager.Companion.getInstance();

            // Puts the shared speech status back to STOP whenever the toolbar state is reloaded
            // with speech enabled.
            TtsState.state = TtsState.Status.STOP;
        }
        // Each entry is looked up by id and checked against the class the cast expects; a missing
        // entry or one of another class leaves the reference null.
        favoriteItem = (DialogChoicePreference) findItem(1, DialogChoicePreference.class.getName());
        bookmarkItem = (ToggleItem) findItem(2, ToggleItem.class.getName());
        noteItem = (ShareItem) findItem(3, ShareItem.class.getName());
        speakTitleItem = (PlainItem) findItem(5, PlainItem.class.getName());
        speakDescriptionItem = (PlainItem) findItem(7, PlainItem.class.getName());
        if (favoriteItem != null) {
            favoriteItem.applyEnabledState(word.favorite == 1);
            adapter.notifyDataSetChanged();
        }
        if (ttsEngine != null) {
            // Markers are cleared only while nothing is speaking, so an utterance still playing
            // keeps its entry marked.
            if (speakTitleItem != null && !ttsEngine.isAnySpeaking()) {
                speakTitleItem.setHeader(false);
            }
            if (speakDescriptionItem != null && !ttsEngine.isAnySpeaking()) {
                speakDescriptionItem.setHeader(false);
            }
        }
        refreshControls();
        refreshSummary();
        if (firstOpen) {
            ObjectAnimator contentAnim = ObjectAnimator.ofFloat(contentLayout, "translationY", 200.0f, 0.0f);
            contentAnim.setStartDelay(100);
            contentAnim.setDuration(600);
            contentAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            });
            contentAnim.start();
        } else contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The text depends on the saved copy mode. In word-and-description mode with category mode on,
     * title "cat" and category "Animals" give "cat\nAnimals\n\n" followed by the description. The
     * clip listener is created once and reused; it shows a toast on the next clip change and then
     * unregisters itself, so each copy shows one toast.
     */
    private void copyText() {
        if (getContext() == null || word == null) return;
        final int copyType = AppUtils.getDescriptionCopyingType(getContext());
        String textToCopy;
        // Copy modes (AppResources.copyModes): 0 word and description, 1 word only, 2 description
        // only.
        if (copyType == AppUtils.copyWordOnly) textToCopy = word.title;
        else {
            // The category title and a blank line go in front only when category mode is on and
            // the item has a category; otherwise the prefix is empty.
            String categoryName = AppUtils.isCategoryModeEnabled(getActivity()) && word.categoryItem != null ? word.categoryItem.title + "\n\n" : "";
            textToCopy = categoryName + word.description;
            if (copyType == AppUtils.copyWordAndDescription)
                textToCopy = word.title + "\n" + textToCopy;
        }
        // Any clipboard failure is swallowed, and the analytics event is still logged afterwards.
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return;
            if (clipListener == null) {
                clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        if (getContext() == null) return;
                        Toast.makeText(getContext(), StringIds.copiedToClipboard, Toast.LENGTH_SHORT).show();
                        clipboard.removePrimaryClipChangedListener(clipListener);
                    }
                };
            }
            ClipData clip = ClipData.newPlainText("text", textToCopy);
            clipboard.addPrimaryClipChangedListener(clipListener);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
        }
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.COPY, getContext());
    }

    /**
     * Single-choice list with the current copy mode checked. Picking an entry saves it and closes
     * the dialog at once, since there is no confirm button.
     */
    private void showCopyModeDialog() {
        if (getContext() == null) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(StringIds.copyModeTitle);
        builder.setSingleChoiceItems(AppResources.copyModes, AppUtils.getDescriptionCopyingType(getContext()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.saveToolbarCopyType(which, getActivity());
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        builder.create().show();
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.COPYING_MANAGER, getContext());
    }

    /**
     * Subtracts one pixel from the current size and stores it.
     */
    private void decreaseTextSize() {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getTextSize() - 1);
        AppUtils.setDescriptionTextSize(getActivity(), descriptionView.getTextSize());
    }

    /**
     * Called on every ACTION_UP inside descriptionView; it acts only when the host reports
     * selection mode active, and then calls host.onShowContent.
     */
    private void stopTts() {
        if (host != null && host.isSelectionModeActive())
            host.onShowContent();
    }

    /**
     * Opens the edit dialog in UPDATE mode for this item. Its results come back through
     * onItemUpdated, onItemEdited, onItemRestored and onItemDeleted.
     */
    private void showItemEditManager() {
        ItemEditDialog addItemDialog = ItemEditDialog.newInstance(word.id, null, -1, ItemEditDialog.EditMode.UPDATE);
        addItemDialog.getLifecycle().addObserver(host);
        addItemDialog.setActionListener(DescriptionFragment.this);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                addItemDialog.show(getFragmentManager(), "show_edit_manager");
            } catch (Exception e) {
                crashReporter.recordException(e);
            }
        }
    }

    /**
     * Finds the entry equal to a fresh SettingItem built from the id, then confirms its runtime
     * class by name before the caller casts. A wrong class therefore gives null instead of a
     * ClassCastException.
     */
    private SettingItem findItem(int itemID, String className) {
        if (items == null) return null;
        int index = items.indexOf(new SettingItem(itemID));
        if (index < 0) return null;
        try {
            boolean valid = Class.forName(className).isInstance(items.get(index));
            if (valid) return (SettingItem) items.get(index);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Engine status callback. Adapter updates go through runOnUiThread because the engine may call
     * from another thread. Unsupported languages get a snackbar naming the language. Missing voice
     * data sends the user to the system's TTS data installer, and a failure to start it is
     * ignored.
     */
    @Override
    public void onInitStatus(int status, final String languageCode) {
        if (getActivity() == null || getActivity().getResources() == null) return;
        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSpeakState(11);
                    }
                });
            if (getActivity() != null && getActivity().getResources() != null) {
                // The reported code is compared with the part of the second TTS language before
                // the first hyphen, so "de-DE" is compared as "de". A match names the second
                // language; anything else names the first.
                String langPart = languageCode.equals(AppUtils.getTtsSecondLang(getActivity()).split("-")[0]) ? AppUtils.getSecondLanguageTitle(getContext()) : AppUtils.getFirstLanguageTitle(getContext());
                String message = getActivity().getResources().getString(StringIds.ttsLanguageNotSupported, langPart);
                Helper.showSnackbarTextWithAction(messageContainer, message, null);
            }
        } else if (status == TextToSpeech.LANG_MISSING_DATA) {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSpeakState(12);
                    }
                });
            try {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(intent);
            } catch (Exception e) {
            }
        } else if (status == TextToSpeech.LANG_MISSING_DATA) {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSpeakState(13);
                    }
                });
        }
    }

    /**
     * Ignores folders for other items. The list is created on first use and the new entry goes in
     * at index 0, which is the entry refreshSummary takes its colour from.
     */
    @Override
    public void onBookmarkItemAdded(Folder folder) {
        if (word == null || folder.details.id != word.id) return;
        if (word.bookmarkList == null) {
            word.bookmarkList = new ArrayList<>();
        }
        word.bookmarkList.add(0, folder.latest);
        refreshSummary();
    }

    /**
     * Applies a favorite added elsewhere, but only when it is for the item shown here.
     */
    @Override
    public void onFavoriteAdded(DictItem item) {
        if (word == null || word.id != item.id) return;
        word.favorite = 1;
        if (favoriteItem != null) {
            favoriteItem.applyEnabledState(true);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A special entry that is not yet enabled, tapped on the toolbar with a non-null anchor, shows
     * a tooltip, calls toggleFor and returns without running its action. Otherwise the numeric id
     * picks the action; ids that are not listed do nothing.
     */
    @Override
    public void onItemTap(SettingItem item, View anchorView) {
        if (item.isSpecial() && !item.isEnabledFor(getActivity()) && anchorView != null) {
            showTooltip(anchorView, item.getRank());
            item.toggleFor(getActivity());
            return;
        }
        int id = item.id;
        if (id == 1) {
            toggleFavorite();
        } else if (id == 2) {
            showBookmarkDialog();
        } else if (id == 4) {
            shareDescription();
        } else if (id == 3) {
            showNoteManager();
        } else if (id == 6) {
            loadRandomWord();
        } else if (id == 8) {
            loadNextWord();
        } else if (id == 9) {
            loadPreviousWord();
        } else if (id == 12) {
            increaseTextSize();
        } else if (id == 13) {
            decreaseTextSize();
        } else if (id == 5) {
            speakTitle();
        } else if (id == 7) {
            speakDescription();
        } else if (id == 10) {
            showItemEditManager();
        } else if (id == 15) {
            showToolbarManager();
        } else if (id == 14) {
            showHistoryManager();
        } else if (id == 16) {
            copyText();
        }
    }

    /**
     * Drops the cached bookmark list for this item, then calls refreshSummary.
     */
    @Override
    public void onRefreshRequested() {
        if (word == null) return;
        if (word.bookmarkList != null) {
            word.bookmarkList.clear();
            word.bookmarkList = null;
        }
        refreshSummary();
    }

    /**
     * The position is widened to a float to build the ThreadItem used as the lookup key; the
     * summary is refreshed only when a matching entry was actually removed.
     */
    @Override
    public void onPageSelected(int position) {
        if (word == null) return;
        if (word.bookmarkList != null) {
            float value = position;
            if (word.bookmarkList.contains(new ThreadItem(value))) {
                word.bookmarkList.remove(new ThreadItem(value));
                refreshSummary();
            }
        }
    }

    /**
     * Drops the cached bookmark list without checking which item the callback is about.
     */
    @Override
    public void onListEmpty() {
        if (word.bookmarkList != null) {
            word.bookmarkList.clear();
            word.bookmarkList = null;
        }
        refreshSummary();
    }

    /**
     * Clears the favorite flag, the toolbar toggle state and the adapter's rows, each only if
     * present.
     */
    @Override
    public void onFavoritesCleared() {
        if (word != null) {
            word.favorite = 0;
        }
        if (favoriteItem != null) {
            favoriteItem.applyEnabledState(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the play button 180 degrees; instantAnimation makes the turn immediate.
     */
    public void animatePlayIn() {
        ObjectAnimator diffAnim = ObjectAnimator.ofFloat(playButton, "rotation", 0f, 180f);
        diffAnim.setDuration(instantAnimation ? 0 : 500);
        diffAnim.start();
    }

    /**
     * Engine callback; the UI work is posted to the main thread, where both speak entries are
     * reset.
     */
    @Override
    public void onUtteranceDone(final String paramString) {
        Log.v("devtraceenginetts:", "devtraceenginetts:onCompleted: paramString: description");
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeakState(8);
                }
            });
    }

    /**
     * Drops the cached note and hides the note panels through refreshControls.
     */
    @Override
    public void onNotesCleared() {
        if (note != null) {
            note = null;
        }
        refreshControls();
    }

    /**
     * Second half of the play button turn, 180 to 360 degrees, so the icon looks as it did before
     * animatePlayIn.
     */
    public void animatePlayOut() {
        ObjectAnimator diffAnim = ObjectAnimator.ofFloat(playButton, "rotation", 180f, 360f);
        diffAnim.setDuration(instantAnimation ? 0 : 500);
        diffAnim.start();
    }

    /**
     * Stores the scroll offset under one fixed key rather than the per-item key that
     * saveScrollPosition writes.
     */
    @Override
    public void onSortChanged() {
        if (getContext() == null || descriptionScroll == null) return;
        if (getContext() != null)
            AppUtils.setIntPreference(getContext(), "description_scroll_view_y_value", descriptionScroll.getScrollY());
    }

    /**
     * Same flow as loadNextWord with the random generator and its own "no result" message.
     */
    public void loadRandomWord() {
        Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.RANDOM, getContext());
        new BaseTask() {
            int count;                 // scratch data for handleResult

            protected String runQuery(String... params) {
                count = SearchFilters.search(getContext(), word.id, WordGeneratorDialog.GeneratorType.TYPE_RANDOM);
                return null;
            }

            protected void handleResult(String result) {
                int matches = count;
                if (matches < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), StringIds.noRandomWord, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (description != null) {
                    description = null;
                    if (host != null) {
                        host.onCountChanged(matches);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runQuery(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((String) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Ignores removals for other items, then removes the entry whose ThreadItem key matches the
     * position widened to a float.
     */
    @Override
    public void onBookmarkItemRemoved(int position, int id) {
        if (word == null || word.id != id) return;
        if (word.bookmarkList != null) {
            float value = position;
            if (word.bookmarkList.contains(new ThreadItem(value))) {
                word.bookmarkList.remove(new ThreadItem(value));
                refreshSummary();
            }
        }
    }

    @Override
    public void onReadyState(boolean available, String language) {
    }

    /**
     * Applies a favorite removal, but only when it concerns this item.
     */
    @Override
    public void onFavoriteRemoved(int id) {
        if (word == null || word.id != id) return;
        word.favorite = 0;
        if (favoriteItem != null) {
            favoriteItem.applyEnabledState(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fades the whole view out while sliding it 400 px to the right over 200 ms, the reverse of
     * the entrance in onCreateView. The caller's listener is attached to the set, so it learns
     * when both animations finish.
     */
    public void fadeOutSlide(final Animator.AnimatorListener listener) {
        final AnimatorSet set = new AnimatorSet();
        ObjectAnimator diffAnim = ObjectAnimator.ofFloat(getView(), "alpha", 1.0f, 0.0f);
        set.setDuration(200);
        set.addListener(listener);
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(getView(), "translationX", 0f, 400f);
        set.play(diffAnim).with(moveAnim);
        set.start();
    }

    /**
     * The note is tagged with the current item before the AddNote command is built, so the command
     * carries both.
     */
    @Override
    public void onNoteAdded(Note note) {
        this.note = note;
        this.note.tag = word;
        refreshControls();
        if (this.host != null)
            this.host.onAttachedTo(new HistoryCommands.AddNote(getPageId(), this.note));
    }

    @Override
    public void onDeleteNote(Note note) {
        if (note == null) return;
        this.note = null;
        refreshControls();
    }

    @Override
    public void onUpdateItem(DictItem item) {
        if (item == null) return;
        reloadDescription();
    }

    /**
     * Removes the bookmark entry whose ThreadItem key matches the id and refreshes the badge only
     * if one was found.
     */
    @Override
    public void onModeChanged(int id) {
        if (word == null) return;
        if (word.bookmarkList != null) {
            int index = word.bookmarkList.indexOf(new ThreadItem(id));
            if (index > -1) {
                word.bookmarkList.remove(index);
                refreshSummary();
            }
        }
    }

    // the source button
    public void openSource() {
        if (word == null || word.categoryItem == null) return;
        CategoryInfo category = word.categoryItem;
        if (host == null) return;
        host.applyCategory(category);
        clearSelectionHighlight();
    }

    @Override
    public void onRestoreItem(DictItem item) {
        if (item == null) return;
        reloadDescription();
    }

    /**
     * Entries match by equality with the incoming tag; colour, title and creation time are copied
     * into the cached entry in place, so the badge picks up the new colour.
     */
    @Override
    public void onBookmarkUpdated(ThreadItem tag) {
        if (word == null) return;
        if (word.bookmarkList != null) {
            int index = word.bookmarkList.indexOf(tag);
            if (index > -1) {
                word.bookmarkList.get(index).color = tag.color;
                word.bookmarkList.get(index).title = tag.title;
                word.bookmarkList.get(index).createdAt = tag.createdAt;
                refreshSummary();
            }
        }
    }

    @Override
    public void onEditItem(DictItem item) {
        if (item == null) return;
        reloadDescription();
    }

    @Override
    public void onNoteUpdated(Note note) {
        this.note = note;
        this.note.tag = word;
        refreshControls();
        if (this.host != null)
            this.host.onAttachedTo(new HistoryCommands.UpdateNote(getPageId(), this.note));
    }

    @Override
    public void onUtteranceError(String id, int paramInt) {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> resetPlayback());
    }

    /**
     * Ends any open text selection first, then reapplies the favorite state, the bookmark badge
     * and the note panels. The text appearance is reapplied only when no custom size is stored,
     * shown by a negative value.
     */
    @Override
    public void onReset() {
        if (selectionCallback != null) selectionCallback.finishActionMode();
        if (word == null) return;
        if (favoriteItem != null && adapter != null) {
            favoriteItem.applyEnabledState(word.favorite == 1);
            adapter.notifyDataSetChanged();
            refreshSummary();
            refreshControls();
            if (descriptionView != null) {
                // setTextAppearance also replaces the text colours, so they are captured first and
                // put back afterwards.
                ColorStateList colors = descriptionView.getTextColors();
                if (AppUtils.getDescriptionTextSize(getActivity()) < 0) {
                    int appearance = AppUtils.getTextAppearance(getActivity());
                    descriptionView.setTextAppearance(appearance);
                }
                descriptionView.setTextColor(colors);
            }
        }
    }

    // from the context menu
    public void searchWord(final String text, final MenuItem item) {
        // this pops up a list of strings matching string of selected text
        int[] viewLocation = new int[2];
        // The touch point is relative to descriptionView, but popupAnchor is moved within the
        // fragment view, so the gap between the two views' window positions is added. A touch at
        // (30, 50), with the text view at y 300 and the fragment view at y 100 in the window,
        // moves the anchor to (30, 250).
        int[] widgetLocation = new int[2];
        getView().getLocationInWindow(viewLocation);
        descriptionView.getLocationInWindow(widgetLocation);
        Point touchPoint = new Point(0, 0);
        // The last ACTION_UP is preferred over the last ACTION_DOWN; with neither recorded the
        // anchor goes to the text view's top-left corner.
        if (lastTouchUp != null) touchPoint = lastTouchUp;
        else if (lastTouchDown != null) touchPoint = lastTouchDown;
        popupAnchor.setTranslationX(touchPoint.x + (widgetLocation[0] - viewLocation[0]));
        popupAnchor.setTranslationY(touchPoint.y + (widgetLocation[1] - viewLocation[1]));
        // Hyphens become spaces, special characters are removed and only the first word is kept,
        // so "well-known fact" is searched as "well".
        String stripText = Helper.stripSpecialChars(text.trim().replace("-", " ").trim(), getActivity()).trim();
        if (stripText.isEmpty()) return;
        int index = stripText.indexOf(" ");
        if (index > 0) stripText = stripText.substring(0, index);
        final String baseStr = stripText;
        // An exact title match opens that item directly. Otherwise a non-empty result list is
        // shown as a popup of titles. An empty list retries with the query one character shorter
        // until the query is no longer than the minimum length. Tracing "running": offset 0
        // searches "running"; an empty result gives offset 7 - 7 + 1 = 1 and a search for
        // "runnin", then offset 2 and "runni", and so on.
        searchCallback = new SearchResultCallback() {
            @Override
            public void onSearchResult(List items, String query, DictItem match) {
                if (match != null) {
                    if (host != null) {
                        description = null;
                        host.onCountChanged(match.id);
                    }
                    return;
                }
                // A query equal to the full base word is always accepted, so words shorter than
                // the minimum still get one search before the not-found toast.
                if (query.length() > AppUtils.minShortenedQueryLength || query.length() == baseStr.length()) {
                    if (items.size() > 0) {
                        final PopupMenu popup = new PopupMenu(getActivity(), popupAnchor);
                        for (int i = 0; i < items.size(); i++) {
                            DictItem topItem = (DictItem) items.get(i);
                            popup.getMenu().add(1, topItem.id, i, topItem.title);
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (host != null) {
                                    description = null;
                                    host.onCountChanged(menuItem.getItemId());
                                }
                                return true;
                            }
                        });
                        popup.show();
                    } else searchAndShow(baseStr, (baseStr.length() - query.length()) + 1, searchCallback);
                } else {
                    if (getContext() != null)
                        Toast.makeText(getContext(), StringIds.wordNotFound, Toast.LENGTH_SHORT).show();
                }
            }
        };
        searchAndShow(stripText, 0, searchCallback);
    }

    @Override
    public void onUtteranceStart(String paramString) {
    }

    @Override
    public void onItemUpdated(DictItem updated) {
        reloadDescription();
        if (host != null)
            host.onAttachedTo(new HistoryCommands.UpdateItem(getPageId(), updated));
    }

    /**
     * Updates the note toolbar entry, then the two note panels. The note text appears only when
     * that page setting is on and a note exists: type 0 uses the first panel and any other type
     * the second. Otherwise both panels are hidden and their text cleared.
     */
    public void refreshControls() {
        if (noteItem != null)
            noteItem.applyState(note != null, getContext());
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (AppUtils.isPageVisible(getContext(), 8) && note != null) {
            if (note.getType() == 0) {
                firstNotePanel.setVisibility(View.VISIBLE);
                secondNotePanel.setVisibility(View.GONE);
                firstNoteText.setText(note.getText());
            } else {
                firstNotePanel.setVisibility(View.GONE);
                secondNotePanel.setVisibility(View.VISIBLE);
                secondNoteText.setText(note.getText());
            }
        } else {
            firstNotePanel.setVisibility(View.GONE);
            secondNotePanel.setVisibility(View.GONE);
            firstNoteText.setText("");
            secondNoteText.setText("");
        }
    }

    /**
     * Help action on a toolbar entry: the generator entries open their manager dialog and the copy
     * entry opens the copy mode chooser. Other ids are ignored, and nothing happens without a
     * context.
     */
    @Override
    public void onHelpClicked(SettingItem item) {

        if (getContext() == null) return;
        int id = item.id;
        switch (id) {
            case 6:
                showRandomWordManager();
                break;
            case 8:
                showNextWordManager();
                break;
            case 9:
                showPreviousWordManager();
                break;
            case 16:
                showCopyModeDialog();
                break;
        }
    }

    @Override
    public void onUrlClick(String url) {
        String scheme = "http://";
        String scheme2 = "https://";
        if (url.startsWith(scheme) || url.startsWith(scheme2)) {
            Helper.openUrl(getActivity(), url);
            Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.OPEN_LINK, getContext());
            return;
        }

        DictItem item2 = wordRepository.getItemByTitle(url, false, false);
        if (item2 == null) return;
        description = null;
        if (host != null) {
            host.onCountChanged(item2.id);
        }
    }

    /**
     * Needs the bookmark entry, the item and a non-null bookmark list, and returns otherwise. An
     * empty list clears the toggle; otherwise the entry shows the list size and the colour of its
     * first entry.
     */
    public void refreshSummary() {
        if (bookmarkItem == null || word == null || word.bookmarkList == null)
            return;
        if (adapter != null) {
            if (word.bookmarkList.size() == 0)
                bookmarkItem.setToggled(false);
            else
                bookmarkItem.setColorAndTint(word.bookmarkList.size(), word.bookmarkList.get(0).color);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNoteDeleted(Note note) {
        if (host != null)
            host.onAttachedTo(new HistoryCommands.DeleteNote(getPageId(), this.note));
        this.note = null;
        refreshControls();
    }

    @Override
    public void onItemEdited(DictItem updated) {
        reloadDescription();
        if (host != null)
            host.onAttachedTo(new HistoryCommands.EditItem(getPageId(), updated));
    }

    @Override
    public void onItemToggle(SettingItem item) {
        int id = item.id;
        if (id == 5) {
            speakTitle();
        } else if (id == 7) {
            speakDescription();
        }
    }

    /**
     * Click listener for the toolbar-side buttons and the ads views, matched by view id. The stop
     * button only closes the host's panel.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == moreButton.getId()) {
            showMoreMenu();
        } else if (view.getId() == playButton.getId()) {
            togglePlayback();
        } else if (view.getId() == stopButton.getId()) {
            clearSelectionHighlight();
        } else if (view.getId() == adsLayout.getId()) {
            adsLayout.refreshAds();
            adsLayout.loadAds();
        } else if (view.getId() == infoButton.getId()) {
            showAdsInfoDialog();
        } else if (view.getId() == sourceButton.getId()) {
            openSource();
        }
    }

    /**
     * Runs before onCreateView, which needs wordRepository and itemId from here. Each visit adds a
     * history row when history is on and the last description source is not 2. The stats record
     * keeps the count addHistory returns and the time in whole seconds, the current milliseconds
     * divided by 1000.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crashReporter = FirebaseCrashlytics.getInstance();
        firstOpen = true;
        instantAnimation = false;
        wordRepository = AppDatabaseHelper.getInstance(getActivity(), null);
        stateSaved = false;
        if (savedInstanceState != null) {
            stateSaved = savedInstanceState.getBoolean(ANIM_FINISHED_KEY);
        }
        if (getArguments() != null) {
            itemId = getArguments().getInt(ITEM_ID_KEY);
            if (AppUtils.isHistoryEnabled(getContext()) && AppUtils.getLastDescriptionSource(getContext()) != 2) {
                int count = (int) wordRepository.addHistory(itemId);
                statsRecord = new PageRef();
                statsRecord.count = count;
                statsRecord.timestamp = (int) (System.currentTimeMillis() / 1000);
            }
        }

        if (AppUtils.isTtsSupported(getActivity())) {
            AppUtils.getTtsFirstLang(getActivity());
            AppUtils.getTtsSecondLang(getActivity());
            ttsEngine = SpeechManager.Companion.getInstance();
            TtsState.state = TtsState.Status.STOP;
        }
        // Stops any speech still running from a previous page before this one is shown.
        if (ttsEngine != null) {
            ttsEngine.stopAll();
            updateSpeakState(1);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only the slide-in transition is loaded here, with a listener that does nothing; every
        // other transition uses the default handling.
        if (nextAnim == SlideAnimations.slideIn) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load failures are caught as Error and ignored, so word or note can stay null; a null
        // word makes onCreateView return early below.
        try {
            word = wordRepository.getItemDetails(itemId, true, true);
        } catch (Error error) {
        }
        try {
            note = wordRepository.getNote(itemId);
        } catch (Error error) {
        }
        // The layout is chosen by comparing the app's package name with two fixed names: one uses
        // a WebView layout, one a layout with a voice button, and any other name the standard
        // page.
        boolean russianCitiesApp = false;
        boolean azPhrasebookApp = false;
        String packageName = "com.example";
        if (getActivity() != null && getActivity().getApplicationContext() != null)
            packageName = getActivity().getApplicationContext().getPackageName();
        russianCitiesApp = packageName.equals("com.example.russiancities");
        azPhrasebookApp = packageName.equals("com.example.azerbaijanienglishphrasebook");
        View rootView = null;
        if (russianCitiesApp) {
            rootView = inflater.inflate(LayoutRes.descriptionWebPage, container, false);
        } else if (azPhrasebookApp) {
            rootView = inflater.inflate(LayoutRes.descriptionVoicePage, container, false);
            View voice = rootView.findViewById(IdRes.voiceButton);
            // The voice button exists only in that layout and plays the bundled audio file for the
            // item.
            voice.setOnClickListener(this::onVoiceClicked);
        } else {
            rootView = inflater.inflate(LayoutRes.descriptionPage, container, false);
        }
        recyclerView = rootView.findViewById(IdRes.toolbarList);
        popupAnchor = rootView.findViewById(IdRes.popupAnchor);
        stopButton = rootView.findViewById(IdRes.stopButton);
        playButton = rootView.findViewById(IdRes.playButton);
        moreButton = rootView.findViewById(IdRes.moreButton);
        languageIcon = rootView.findViewById(IdRes.languageIcon);
        titleLabel = rootView.findViewById(IdRes.titleText);
        descriptionView = rootView.findViewById(IdRes.descriptionText);
        rootScroll = rootView.findViewById(IdRes.rootScroll);
        descriptionScroll = rootView.findViewById(IdRes.descriptionScroll);
        fullTitleLabel = rootView.findViewById(IdRes.fullTitleText);
        // Every touch-up inside descriptionScroll saves its offset for this item through
        // saveScrollPosition.
        descriptionScroll.setOnTouchListener(this::saveScrollPosition);
        webView = rootView.findViewById(IdRes.descriptionWebView);
        if (webView != null) {
            // The WebView is only present in the web layout, and it renders the HTML with
            // JavaScript turned off.
            webView.getSettings().setJavaScriptEnabled(false);
        }
        contentLayout = rootView.findViewById(IdRes.contentLayout);
        messageContainer = rootView.findViewById(IdRes.messageContainer);
        sourceButton = rootView.findViewById(IdRes.sourceButton);
        this.sourceLabel = rootView.findViewById(IdRes.sourceText);
        firstNotePanel = rootView.findViewById(IdRes.firstNotePanel);
        secondNotePanel = rootView.findViewById(IdRes.secondNotePanel);
        firstNoteText = rootView.findViewById(IdRes.firstNoteText);
        secondNoteText = rootView.findViewById(IdRes.secondNoteText);
        adsLayout = rootView.findViewById(IdRes.appAdsLayout);
        adsImage = rootView.findViewById(IdRes.adsImage);
        adsTitleLabel = rootView.findViewById(IdRes.adsTitle);
        adsSubtitleLabel = rootView.findViewById(IdRes.adsSubtitle);
        infoButton = rootView.findViewById(IdRes.adsInfoButton);

        adsLayout.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        // With no item loaded, only the ads click listeners have been set; no adapter exists, so
        // later callbacks that check the adapter do nothing.
        if (word == null) {
            return rootView;
        }
        // The stats record is filled from the item and reported once, on the first creation of the
        // view, with page id -1.
        if (statsRecord != null && firstOpen) {
            statsRecord.copyFrom(word);
            if (host != null)
                host.onAttachedTo(new HistoryCommands.RecordStats(-1, statsRecord));
        }
        firstNotePanel.setOnLongClickListener(this);
        secondNotePanel.setOnLongClickListener(this);
        adsLayout.setVisibility(View.GONE);
        refreshControls();
        if (AppUtils.isCategoryModeEnabled(getActivity()) && word != null && word.categoryItem != null) {
            sourceButton.setVisibility(View.VISIBLE);
            sourceButton.setOnClickListener(this);
            sourceLabel.setText(word.categoryItem.title);
        } else {
            sourceButton.setVisibility(View.GONE);
        }
        // The theme's text appearance is applied first, and a stored positive pixel size then
        // overrides its size.
        if (descriptionView != null) {
            int appearance = AppUtils.getTextAppearance(getActivity());
            descriptionView.setTextAppearance(appearance);
        }
        if (AppUtils.getDescriptionTextSize(getActivity()) > 0) {
            if (descriptionView != null)
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.getDescriptionTextSize(getActivity()));
        }
        // In two-language apps the flag shows the item's language: 0 uses the first language's
        // country code and 1 the second's. Loading failures leave the icon unset.
        if (AppUtils.isTwoLanguageSupported(getActivity())) {
            languageIcon.setVisibility(View.VISIBLE);
            if (word != null) {
                int lang = word.lang;
                try {
                    if (lang == 0)
                        languageIcon.setImageDrawable(DrawableLoader.load(getContext(), AppUtils.getFirstLanguageCountryCode(getContext())));
                    else if (lang == 1)
                        languageIcon.setImageDrawable(DrawableLoader.load(getContext(), AppUtils.getSecondLanguageCountryCode(getContext())));
                } catch (Exception e) {
                }
            }
        }
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        final LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
        // The toolbar entries come from the registry, and the adapter reports taps back to this
        // fragment through ItemListAdapter.OnItemActionListener.
        items = SettingItemRegistry.getItems(getActivity());
        adapter = new ItemListAdapter(getContext(), this, items);
        recyclerView.setAdapter(adapter);
        // Static references that the formatter in the build task and the selection checks in
        // SelectionActionCallback read.
        SelectionHolder.currentActivity = getActivity();
        SelectionHolder.selectionText = descriptionView;
        loadStates();
        if (this.host.arePlayControlsShown())
            animatePlayIn();

        // The default movement method is kept so onCreateActionMode can restore it during text
        // selection; otherwise LinkMovementMethod is used so link spans respond to taps.
        if (descriptionView != null) defaultMovement = descriptionView.getMovementMethod(); // save default
        if (descriptionView != null)
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        if (word != null) {
            // The title stays invisible until a posted runnable runs after layout, when
            // getLineCount is valid. The title is then clamped to two lines, and the full title is
            // shown separately when it needs more than two lines and that setting is on.
            titleLabel.setText(Html.fromHtml(word.title, null, new StrikeListTagHandler()));
            titleLabel.setVisibility(View.INVISIBLE);
            titleLabel.post(new Runnable() {
                @Override
                public void run() {
                    if (titleLabel == null || fullTitleLabel == null
                            || getActivity() == null) return;
                    int lines = titleLabel.getLineCount();
                    titleLabel.setVisibility(View.VISIBLE);
                    titleLabel.setMaxLines(2);
                    if (lines > 2 && AppUtils.isShowAdditionalTitle(getContext())) {
                        fullTitleLabel.setVisibility(View.VISIBLE);
                        fullTitleLabel.setText(Html.fromHtml(word.title, null, new StrikeListTagHandler()));
                    }
                }
            });
            // Builds the description off the main thread. Edited or added items, and apps without
            // compression support, keep their body as plain bytes; everything else is gunzipped. A
            // failed gunzip reports the item id and leaves the content empty.
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return buildDescription(java.util.Arrays.copyOf(objects, objects.length, String[].class));
                }

                protected Void buildDescription(String... params) {
                    if (getActivity() == null) {
                        cancel(true);
                        return null;
                    }
                    String content = "";
                    // decompress description
                    if (!AppUtils.isCompressorSupported(getActivity()) || word.isEdited || word.isAdded) {
                        content = new String(word.body);
                    } else {
                        try {
                            content = Helper.decompressGzip(word.body);
                        } catch (Exception e) {
                            crashReporter.recordException(new RuntimeException("itemid:" + word.id + ". " + e.getMessage()));
                            content = "";
                        }
                    }
                    try {
                        TextFormatter formatter = new TextFormatter(SelectionHolder.currentActivity);
                        // Blank content skips the formatter, and a formatter exception keeps the
                        // unformatted text.
                        content = content.trim().isEmpty() ? content : formatter.format(word.title, content);
                    } catch (Exception e) {
                    }
                    final String description = content;
                    // In the web layout the content is JSON: "description" holds the HTML for the
                    // WebView, and "share_description" becomes both word.description and the
                    // description field used for sharing and copying.
                    if (getActivity() != null && getActivity().getApplicationContext() != null && getActivity().getApplicationContext().getPackageName().equals("com.example.russiancities")) {

                        try {
                            JSONObject json = new JSONObject(description);
                            final String descriptionHtml = json.getString("description");
                            word.description = json.getString("share_description");
                            DescriptionFragment.this.description = new SpannableString(word.description);
                            getActivity().runOnUiThread(() -> loadWebContent(descriptionHtml));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Otherwise the HTML is parsed, links are coloured with the theme's link
                        // colour (blue when that lookup fails) and made clickable back to
                        // onUrlClick. word.description becomes the plain displayed text, so
                        // selection offsets map onto it.
                        word.rawDescription = description;
                        if (getActivity() == null) return null;
                        Spanned spanned = Html.fromHtml(description, null, new StrikeListTagHandler());
                        int color = Color.BLUE;
                        try {
                            color = Helper.getThemeAttributeData(getActivity(), AttrIds.linkColor);
                        } catch (Exception ex) {
                        }
                        DescriptionFragment.this.description = Helper.makeUrlsClickable(descriptionView, spanned, color, DescriptionFragment.this);
                        word.description = DescriptionFragment.this.description.toString();
                        if (getActivity() == null) return null;
                        try {
                            getActivity().runOnUiThread(() -> showDescriptionText());
                        } catch (Exception e) {
                        }
                        // Restoring the scroll position is posted after the text is set, and
                        // scheduleRestore posts it again on the view, so the scroll happens once
                        // the new text has been laid out.
                        getActivity().runOnUiThread(() -> scheduleRestore());
                    }
                    return null;
                }

                private void loadWebContent(final String descriptionHtml) {
                    try {
                        if (webView != null)
                            webView.loadDataWithBaseURL(null, descriptionHtml, "text/html", "utf-8", null);
                    } catch (Exception e) {
                        crashReporter.recordException(e);
                        e.printStackTrace();
                    }
                }

                private void showDescriptionText() {
                    try {
                        descriptionView.setText(description);
                    } catch (Exception e) {
                        crashReporter.recordException(e);
                        e.printStackTrace();
                    }
                }

                private void scheduleRestore() {
                    try {
                        descriptionView.post(() -> restoreScrollPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A saved offset of 0 leaves the view at the top; any larger value scrolls to the
                // top first and then to the saved y.
                private void restoreScrollPosition() {
                    int scrollY = AppUtils.getIntValue(getContext(), String.format("item_%s_scroll_view_y_value", itemId), 0);
                    if (scrollY > 0) {
                        descriptionScroll.fullScroll(View.FOCUS_UP);
                        descriptionScroll.scrollTo(0, scrollY);
                    }
                }
            };
            // The description field survives view recreation, so a second onCreateView reuses the
            // built text and only fills word.description if it is empty, instead of building
            // again.
            if (description == null)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            else {
                String currentDescription = word.description;
                if (currentDescription == null || currentDescription.isEmpty()) {
                    word.description = description.toString();
                }
            }
        }
        // Views created after the first open slide in from 400 px to the left while fading in over
        // 200 ms, the reverse of fadeOutSlide.
        if (!firstOpen && !instantAnimation) {
            final AnimatorSet set = new AnimatorSet();
            ObjectAnimator moveAnim = ObjectAnimator.ofFloat(rootView, "translationX", -400f, 0f);
            ObjectAnimator diffAnim = ObjectAnimator.ofFloat(rootView, "alpha", 0f, 1.0f);
            set.play(moveAnim).with(diffAnim);
            set.setDuration(200);
            set.start();
        }
        instantAnimation = false;
        firstOpen = false;
        // A custom selection action mode replaces the text view's default selection toolbar with
        // this fragment's menu.
        selectionCallback = new SelectionActionCallback();
        if (descriptionView != null) {
            descriptionView.setCustomSelectionActionModeCallback(selectionCallback);
        }
        if (descriptionView != null) {
            // Records touch-down and touch-up points for the search popup and returns false, so
            // normal selection and link handling still get every event.
            descriptionView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {
                        int x = (int) arg1.getX();
                        int y = (int) arg1.getY();
                        lastTouchUp = new Point(x, y);
                        stopTts();
                    } else if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) arg1.getX();
                        int y = (int) arg1.getY();
                        lastTouchDown = new Point(x, y);
                    }
                    return false;
                }
            });
        }
        Log.v("devtraceenginetts:", "devtraceenginetts: onCreateView:" + (ttsEngine != null ? false : true));
        // Speech callbacks come to this fragment from here on.
        if (ttsEngine != null) ttsEngine.setListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Leaving the page stops speech and clears the speak markers before the fragment is
        // destroyed.
        if (ttsEngine != null) {
            ttsEngine.stopSpeaking();
            updateSpeakState(6);
        }

        super.onDestroy();
    }

    @Override
    public void onError(String paramString) {
        // An engine error is handled like a finished utterance, which resets both speak entries.
        onUtteranceDone(paramString);
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on either note panel opens the note manager; returning false lets the
        // normal long-click handling continue.
        if (view.getId() == firstNotePanel.getId()) {
            showNoteManager();
        } else if (view.getId() == secondNotePanel.getId()) {
            showNoteManager();
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        outState.putBoolean(ANIM_FINISHED_KEY, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart(String paramString) {
    }

    @Override
    public void onItemRestored(DictItem item) {
        reloadDescription();
        if (host != null)
            host.onAttachedTo(new HistoryCommands.RestoreItem(getPageId(), item));
    }

    @Override
    public void onItemDeleted(int id) {
        if (host != null) host.showPanel(null);
        if (host != null)
            host.onAttachedTo(new HistoryCommands.DeleteItem(getPageId(), id));
    }

    @Override
    public int getPageId() {
        // Fixed page id placed in every HistoryCommands object this fragment builds, apart from
        // the stats report.
        return 4;
    }

    /**
     * Drops the last offset characters from text: "running" with offset 2 becomes "runni". The
     * exact title lookup runs only when offset is 0, and smart search runs on the normalized
     * prefix only when no exact item was found. The callback then gets both results on the main
     * thread unless the task was cancelled.
     */
    public void searchAndShow(final String text, final int offset, SearchResultCallback callback) {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            String convertedText;
            DictItem item;
            List items;

            @Override
            protected String doInBackground(String... params) {
                convertedText = text.substring(0, text.length() - offset);
                if (isCancelled()) return null;
                if (offset == 0)
                    item = wordRepository.getItemByTitle(text, false, false);
                if (item == null)
                    items = wordRepository.smartSearch(Helper.normalizeForSearch(convertedText, getActivity()));
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (isCancelled()) return;
                callback.onSearchResult(items, convertedText, item);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    public void showHistoryManager() {
        HistoryDialog historyDialog = HistoryDialog.newInstance(word.id);
        historyDialog.getLifecycle().addObserver(host);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                historyDialog.show(getFragmentManager(), "history_manager");
            } catch (Exception e) {
                crashReporter.recordException(e);
            }
        }
    }

    /**
     * Results of one searchAndShow pass: the smart-search list, the shortened query that produced
     * it, and the exact match or null.
     */
    interface SearchResultCallback {
        void onSearchResult(List items, String convertedText, DictItem item);
    }

    /**
     * Static holder for the current activity and the description text view, set in onCreateView.
     */
    private abstract static class SelectionHolder {
        static Activity currentActivity;
        static TextView selectionText;
    }

    /**
     * Action mode for text selection in descriptionView; it keeps the mode so onReset can end it
     * through finishActionMode.
     */
    private class SelectionActionCallback implements ActionMode.Callback {
        ActionMode actionMode;

        public void finishActionMode() {
            if (actionMode != null) actionMode.finish();
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Offsets are read once, before any dialog or popup can change the selection.
            int selectionStart = descriptionView.getSelectionStart();
            int selectionEnd = descriptionView.getSelectionEnd();
            int itemId = menuItem.getItemId();
            if (itemId == IdRes.actionAddWord) {
                // Acts only when the text is non-empty, the selection covers at least one
                // character and its end lies within the text.
                if (SelectionHolder.selectionText != null && SelectionHolder.selectionText.getText().length() > 0 && selectionEnd > selectionStart && SelectionHolder.selectionText.getText().length() >= selectionEnd) {
                    String wordText = SelectionHolder.selectionText.getText().toString().substring(selectionStart, selectionEnd);
                    // The add dialog is tagged "show_add_manager" so the edit path in onItemReused
                    // can find and dismiss it before opening the edit dialog.
                    ItemEditDialog addItemDialog = ItemEditDialog.newInstance(-1, wordText, -1, ItemEditDialog.EditMode.ADD);
                    addItemDialog.getLifecycle().addObserver(host);
                    addItemDialog.setSaveListener(new ItemEditDialog.ItemSaveListener() {
                        @Override
                        public void onItemReused(final DictItem existingItem) {
                            MaterialAlertDialogBuilder mailBuilder = new MaterialAlertDialogBuilder(getActivity());
                            mailBuilder.setMessage(StringIds.wordAlreadyExists);
                            if (AppUtils.isEditWordSupported(getContext())) {
                                mailBuilder.setPositiveButton(StringIds.editWord, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //makes sure the previously opened add dialog is closed
                                        Fragment addDialog = getFragmentManager().findFragmentByTag("show_add_manager");
                                        if (addDialog != null)
                                            ((DialogFragment) addDialog).dismiss();
                                        ItemEditDialog editDialog = ItemEditDialog.newInstance(existingItem.id, null, -1, ItemEditDialog.EditMode.UPDATE);
                                        editDialog.getLifecycle().addObserver(host);
                                        editDialog.setActionListener(DescriptionFragment.this);
                                        if (getActivity() != null && !getActivity().isFinishing())
                                            try {
                                                editDialog.show(getFragmentManager(), "edit_dialog");
                                            } catch (Exception e) {
                                                crashReporter.recordException(e);
                                            }
                                    }
                                });
                                mailBuilder.setNegativeButton(android.R.string.no, null);
                            } else {
                                mailBuilder.setPositiveButton(android.R.string.ok, null);
                            }
                            mailBuilder.create().show();
                        }

                        @Override
                        public void onItemCreated(DictItem newItem) {
                            // A newly created item is passed to the host with this page's id.
                            if (host != null)
                                host.onRangeSelected(newItem.id, getPageId());
                        }
                    });
                    try {
                        addItemDialog.show(getFragmentManager(), "show_add_manager");
                    } catch (Exception e) {
                    }
                    Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.ADD, getContext());
                }
            } else if (itemId == IdRes.actionShare) {
                // Shares the selected range of word.description, then ends the selection mode.
                Helper.shareTextRange(word.description, selectionStart, selectionEnd, getActivity());
                Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.SHARE_TEXT, getContext());
                mode.finish();
            } else if (itemId == IdRes.actionSearch) {
                if (SelectionHolder.currentActivity != null && SelectionHolder.selectionText != null && SelectionHolder.selectionText.getText().length() > 0 && selectionEnd > selectionStart && SelectionHolder.selectionText.getText().length() >= selectionEnd) {
                    String text = SelectionHolder.selectionText.getText().toString().substring(selectionStart, selectionEnd);
                    searchWord(text, menuItem);
                    Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.SEARCH, getContext());
                }
            } else if (itemId == IdRes.actionSpeak) {
                Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.TTS_FROM_TLBR, getContext());
                String text = descriptionView.getText().toString().substring(selectionStart, selectionEnd);
                speakText(null, SpeechPlayer.Language.FIRST_LANG, text);
            } else if (itemId == IdRes.actionSpeakFirst) {
                Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.TTS_FROM_TLBR, getContext());
                String text = descriptionView.getText().toString().substring(selectionStart, selectionEnd);
                speakText(null, SpeechPlayer.Language.FIRST_LANG, text);
            } else if (itemId == IdRes.actionSpeakSecond) {
                Analytics.log(Analytics.AnalyticsScreen.PAGE_DESCRIPTION, Analytics.Action.TTS_FROM_TLBR, getContext());
                String text = descriptionView.getText().toString().substring(selectionStart, selectionEnd);
                speakText(null, SpeechPlayer.Language.SECOND_LANG, text);
            } else {
                // Returning false for other ids leaves system entries such as copy and select-all
                // to their default handling.
                return false;
            }
            return true;
        }

        /**
         * Of the system entries, only select-all and copy are kept. Their ids are collected first
         * and removed afterwards, so removal never shifts the indices still being read. The app's
         * own selection menu is then added.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            if (host != null) {
                host.setSelectionModeActive(true);
            }
            List<Integer> allowedIDs = new ArrayList<Integer>();
            allowedIDs.add(android.R.id.selectAll);
            allowedIDs.add(android.R.id.copy);
            List<Integer> addedIDs = new ArrayList<Integer>();
            for (int i = 0; i < menu.size(); i++) {
                int id = menu.getItem(i).getItemId();
                addedIDs.add(id);
            }
            for (int i = 0; i < addedIDs.size(); i++) {
                if (!allowedIDs.contains(addedIDs.get(i))) {
                    menu.removeItem(addedIDs.get(i));
                }
            }
            // Link movement is swapped back to the default during selection so selection handles
            // and dragging work.
            if (descriptionView != null && defaultMovement != null)
                descriptionView.setMovementMethod(defaultMovement);
            mode.getMenuInflater().inflate(MenuRes.descriptionSelection, menu);
            menu.findItem(IdRes.actionSpeakFirst).setTitle(AppUtils.getFirstLanguageTitle(getContext()));
            menu.findItem(IdRes.actionSpeakSecond).setTitle(AppUtils.getSecondLanguageTitle(getContext()));
            // Without TTS both speak options go. A single-language app keeps the plain speak
            // entry, and a two-language app keeps only the language submenu.
            if (!AppUtils.isTtsSupported(getActivity())) {
                menu.removeItem(IdRes.actionSpeak);
                menu.removeItem(IdRes.actionSpeakLanguages);
            } else if (AppUtils.isMonolingual(getActivity())) {
                menu.removeItem(IdRes.actionSpeakLanguages);
            } else {
                menu.removeItem(IdRes.actionSpeak);
            }
            if (!AppUtils.isSupportAddNewWord(getContext())) {
                menu.removeItem(IdRes.actionAddWord);
            }
            return true;
        }

        /**
         * Puts link handling back, clears the host's selection flag and has it show the content
         * again.
         */
        public void onDestroyActionMode(ActionMode mode) {
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            if (host != null) {
                host.setSelectionModeActive(false);
                host.onShowContent();
            }
        }

        public boolean onPrepareActionMode(ActionMode paramActionMode, Menu paramMenu) {
            // Returning false reports that the menu was not changed on re-preparation.
            return false;
        }
    }
}
