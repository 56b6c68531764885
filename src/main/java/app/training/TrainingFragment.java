/*
 * Runs a flashcard session over a list of FlashcardItem objects. The list comes from the
 * arguments, from saved state, or from a database query chosen by the Set's source. currentIndex
 * selects the card shown as a child CardFragment in cardContainer, which is replaced with an
 * animation on each move. When the index passes the end, or the session is finished, a
 * FinishedFragment takes its place. Each answer marks the current item and advances the index,
 * then showCard, updateButtons and updateProgress run in that order. The fragment owns the
 * SpeechPlayer, which child cards reach through speakText and stopSpeechIfPlaying. It saves
 * currentIndex, finished and the items across recreation.
 */
package app.training;

import android.speech.tts.TextToSpeech;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dictionary.BaseMenuFragment;
import app.dictionary.BaseScreen;
import app.resources.AnimatorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.SlideAnimations;
import app.resources.StringIds;
import app.tts.SpeechListener;
import app.tts.SpeechPlayer;
import app.tts.TtsState;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.screen.training.Set;
import com.bravolor.mainmodel.screen.training.flashcard.FlashcardItem;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import results.FinishedFragment;
import analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

public class TrainingFragment extends BaseMenuFragment implements View.OnClickListener, SpeechListener {
    /**
     * Read from the "set" argument. onCreateView and loadItems use it without a null check.
     */
    Set set;
    AppDatabaseHelper dictionaryHelper;
    SpeechPlayer speaker;
    TextView titleText;
    TextView progressText, knownCountText, unknownCountText;
    View progressBar;
    View frontButtons;
    View backButtons;
    View finishedView;
    FrameLayout cardContainer;
    View revealButton;
    View nextButtonView;
    View hardButton;
    View easyButton;
    View tryAgainButton;
    View tryOthersButton;
    View retryWrongButton;
    ImageView detailIcon;
    /**
     * Can equal the list size after the last answer; currentItem then returns null and showCard
     * shows the results.
     */
    private int currentIndex = 0;
    private boolean finished = false;
    /**
     * Set by showCard when it shows the results and consumed by updateButtons, which runs the
     * two-second button lockout once and then clears it.
     */
    private boolean resultShown = false;
    /**
     * Raw list of FlashcardItem. It stays null when loadItems gets no ids, which happens for any
     * set type other than 1.
     */
    ArrayList flashcardItems;


    public TrainingFragment() {
        // Required empty public constructor
    }

    /**
     * In the finished state, hides both answer button groups and shows the results controls.
     * Otherwise it picks the front or back buttons from the current item's revealed state.
     */
    private void updateButtons() {
        if (finished) {
            frontButtons.setVisibility(View.GONE);
            backButtons.setVisibility(View.GONE);
            finishedView.setVisibility(View.VISIBLE);
            // Retry-wrong is offered only if at least one answered item is not known.
            boolean hasWrongAnswers = false;
            for (FlashcardItem item : (ArrayList<FlashcardItem>) flashcardItems) {
                if (item.isAnswered() && !item.isKnown()) {
                    hasWrongAnswers = true;
                    break;
                }
            }
            retryWrongButton.setVisibility(hasWrongAnswers ? View.VISIBLE : View.GONE);
            if(resultShown){
                tryAgainButton.setEnabled(false);
                tryOthersButton.setEnabled(false);
                // Disables both result buttons for 2000 ms and counts down in whole seconds. For
                // example, 1999 ms left gives 1999/1000+1 = 2, shown as "(2)", and 999 ms left
                // gives "(1)".
                new CountDownTimer(2000, 1000){
                    @Override
                    public void onTick(long l) {
                        // Any failure is swallowed, such as getString on a fragment that is no
                        // longer attached.
                        try{
                            if(tryAgainButton != null){
                                ((Button)tryAgainButton).setText(getString(StringIds.try_again) + " (" + (l / 1000 + 1) + ")");
                            }
                        }catch (Exception e){

                        }
                    }

                    @Override
                    public void onFinish() {
                        try{
                            if(tryAgainButton != null){
                                ((Button)tryAgainButton).setText(StringIds.try_again);
                            }
                            if(tryAgainButton != null){
                                tryAgainButton.setEnabled(true);
                            }
                            if(tryOthersButton != null){
                                tryOthersButton.setEnabled(true);
                            }
                        }catch (Exception e){

                        }
                    }
                }.start();
                // Cleared so later updateButtons calls, such as after recreation, do not restart
                // the lockout.
                resultShown = false;
            }
            return;
        }
       // The returned item is null when currentIndex is out of range; the buttons are then left as
       // they are.
       FlashcardItem item = currentItem();
        if (item == null) return;

        finishedView.setVisibility(View.GONE);
        frontButtons.setVisibility(item.isRevealed() ? View.GONE : View.VISIBLE);
        backButtons.setVisibility(item.isRevealed() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows "position/size", with position clamped to the size. For example, 10 items at
     * currentIndex 10 show "10/10". It also counts known and unknown answers among answered items
     * and animates the progress bar's layout weight to known/(known+unknown).
     */
    private void updateProgress() {
        int position = Math.min(currentIndex + 1, flashcardItems.size());
        progressText.setText(position + "/" + flashcardItems.size());
        float prevRatio = 0.5f;
        float newRatio = 0.5f;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();

        // Starts from the current weight, so each animation continues from where the previous one
        // left the bar.
        prevRatio = params.weight;

        int totalItems = flashcardItems.size();
        int known = 0;
        int unknown = 0;
        for (int i = 0; i < flashcardItems.size(); i++) {
            FlashcardItem item = (FlashcardItem) flashcardItems.get(i);
            if (item.isAnswered()){
                if(item.isKnown()) known += 1;
                else unknown+=1;

            }

        }

        knownCountText.setText(known+ "");
        unknownCountText.setText(unknown+ "");

        int totalResults = known + unknown;

        // No answers yet gives 0.5. For example, 3 known and 1 unknown give 3/4 = 0.75.
        if (totalResults == 0) {
            newRatio = 0.5f;
        } else {
            newRatio = (float) known / (float) totalResults;
        }


        // Use ValueAnimator for smooth weight animation
        android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofFloat(prevRatio, newRatio);
        animator.setDuration(300); // Animation duration in ms
        animator.addUpdateListener(animation -> {
            float animatedWeight = (float) animation.getAnimatedValue();
            // Re-reads the params on each frame and requests layout, so the parent LinearLayout
            // redistributes space with the new weight.
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
            params2.weight = animatedWeight;
            progressBar.requestLayout();
        });
        animator.start();

    }

    /**
     * Removes this fragment through its own FragmentManager. Any failure, including a null manager
     * once detached, is ignored.
     */
    private void dismiss() {
        try {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            // Commit the transaction
            ft.commit();
        } catch (Exception e) {
        }

    }

    /**
     * handleBack returns false on every path, so the caller never performs its own back action
     * here.
     */
    @Override
    public boolean canGoBack() {
        return handleBack();
    }

    private boolean handleBack() {

        // Under Espresso tests, the fragment closes without a confirmation dialog.
        if (AppUtils.isEspressoTest()) {
            dismiss();
            return false;
        }
        if (finished) {
            dismiss();

        } else {
            // An unfinished session asks for confirmation first. Yes calls onFinishConfirmed; no
            // or cancel leave the session running.
            new MaterialAlertDialogBuilder(getContext())
                    .setMessage(StringIds.finish_training_confirm)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> onFinishConfirmed(dialogInterface, i))
                    .setNegativeButton(android.R.string.no, null)
                    .show();
       }
        return false;
    }

    /**
     * Stops speech and sets finished before calling showCard. Because finished is true, showCard
     * takes its results branch and sets resultShown, which updateButtons then consumes.
     */
    private void finishTraining() {
        if (speaker != null && speaker.isSpeaking()) {
            speaker.stop();
        }
        finished = true;
        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, false);
        updateButtons();
        // The finish event is logged only when an item list exists.
        if (flashcardItems != null) {
            Analytics.log(Analytics.AnalyticsScreen.TRAINING, Analytics.Action.FINISH,getContext());
        }
    }

    private void onFinishConfirmed(DialogInterface d, int i) {

        finishTraining();
        d.dismiss();


    }

    /**
     * Returns early when the items already came from the arguments, such as a restarted session,
     * so no query runs.
     */
    private void loadItems() {
        if(flashcardItems != null) return;
        List<Integer> ids = null;
        // Only type 1 is loaded here; sources -1, -3 and -2 select favorites, history and bookmarks,
        // and any other source is treated as a random set. Other types leave flashcardItems null.
        if (set.getType() == 1) {
            if (set.getSource() == -1) {
                ids = dictionaryHelper.queryFavoriteItemIds(set.count, set.orderType, set.lang);
            } else if (set.getSource() == -3) {
                // The casts require the Set subclass to match its source; a mismatch throws
                // ClassCastException.
                Set.HistorySet historySet = (Set.HistorySet) set;
                ids = dictionaryHelper.getItemIds(historySet.count, historySet.sinceTimestamp, historySet.orderType, historySet.lang);
            } else if (set.getSource() == -2) {
                Set.BookmarkSet bookmarkSet = (Set.BookmarkSet) set;
                ids = dictionaryHelper.getBookmarkItemIds(bookmarkSet.itemIds, bookmarkSet.count, bookmarkSet.orderType, set.lang);
            } else {
                Set.RandomSet randomSet = (Set.RandomSet) set;
                ids = dictionaryHelper.getItemIds(randomSet.count, randomSet.lang, randomSet.itemIds);
            }
        }
        // Each id becomes a new FlashcardItem in query order. An empty result gives an empty list,
        // which showCard treats as finished straight away because 0 < 0 is false.
        if (ids != null) {
            flashcardItems = new ArrayList();
            for (int id : ids) {
                FlashcardItem flashcardItem = new FlashcardItem(id);
                flashcardItems.add(flashcardItem);
            }
        }
    }

    /**
     * Replaces any list from the arguments with the saved one. The result is null if nothing was
     * saved under the key, because onSaveInstanceState skips a null list.
     */
    private void restoreItems(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
       flashcardItems = savedInstanceState.getParcelableArrayList("flashcard_items");
    }

    public static TrainingFragment newInstance(Set trainingSet) {
        TrainingFragment fragment = new TrainingFragment();
        Bundle args = new Bundle();
        args.putParcelable("set", trainingSet);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries a prebuilt item list, which makes loadItems skip the database query.
     */
    public static TrainingFragment newInstance(Set trainingSet, ArrayList items) {
        TrainingFragment fragment = new TrainingFragment();
        Bundle args = new Bundle();
        args.putParcelable("set", trainingSet);
        args.putParcelableArrayList("flashcard_items", items);
        fragment.setArguments(args);
        return fragment;
    }


    private enum AnimationType
    {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }

    /**
     * Calls onClearAll only when the host activity is a BaseScreen.
     */
    private void notifyActivityFinished() {

        if(getActivity() != null && getActivity() instanceof BaseScreen){
            ((BaseScreen)getActivity()).onClearAll();
        }
    }

    /**
     * dismiss only schedules the removal, because commit is asynchronous. getActivity and
     * getFragmentManager therefore still return the host below.
     */
    private void restartWithItems() {
        dismiss();

        BaseScreen activity = (BaseScreen)getActivity();
        if(flashcardItems != null) {
            // Resets the same item objects in place and hands that same list to the new instance.
            for (FlashcardItem item : (ArrayList<FlashcardItem>) flashcardItems) {
                item.reset();
            }
        }
        // The new session replaces this one in the activity container under the activity's session
        // tag.
        TrainingFragment fragment = TrainingFragment.newInstance(set, flashcardItems);
        try {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(SlideAnimations.slide_in_right, SlideAnimations.slide_out_left);
            ft.replace(activity.getContainer().getId(), fragment, activity.getSessionFragmentTag()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Analytics.log(Analytics.AnalyticsScreen.TRAINING, Analytics.Action.TRY_AGAIN,getContext());
    }

    private void tryOtherSets() {
        dismiss();

        Analytics.log(Analytics.AnalyticsScreen.TRAINING, Analytics.Action.TRY_OTHERS,getContext());
    }

    /**
     * Returns true only when a card, not the results, was shown and the transaction committed
     * without an exception. For example, with 5 items, index 5 shows the FinishedFragment and
     * returns false.
     */
    private boolean showCard(int index, AnimationType type, boolean autoPlaySpeech) {
        Fragment fragment = null;
        int itemId = 0;
        boolean showCard = true;
        if (index < flashcardItems.size() &&!finished){
            // Auto-speech needs both TTS enabled on the set and a caller that asks for it. Flips
            // pass false, so a flipped card does not speak its title again.
            boolean listenTitle = set.isTtsEnabled() && autoPlaySpeech;
            FlashcardItem flashcardItem = (FlashcardItem) flashcardItems.get(index);
            flashcardItem.setShown( true);
            itemId = flashcardItem.getItemId();
            // With show type 1 a card shows its back only when flipped; otherwise a flip shows the
            // front.
            boolean showBack = set.getShowType() != 1 ? !flashcardItem.isFlipped() : flashcardItem.isFlipped();
            fragment = CardFragment.newInstance(itemId, showBack, listenTitle);
            resultShown = false;
            showCard = true;
        }else{
            // Passes the whole list and the current index to the results screen, and notifies the
            // activity.
            fragment = FinishedFragment.newInstance(flashcardItems, currentIndex);
            finished = true;
            resultShown = true;
            notifyActivityFinished();
            showCard = false;
        }
        try {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // NO_ANIMATION matches no branch and replaces the card without custom animations.
            if (type == AnimationType.FLIP_ANIMATION) {
                // Flip animation
                ft.setCustomAnimations(AnimatorRes.flip_right_in,
                        AnimatorRes.flip_right_out,
                        AnimatorRes.flip_left_in,
                        AnimatorRes.flip_left_out
                );
            }else if (type == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT) {
                ft.setCustomAnimations(SlideAnimations.slide_in_right, SlideAnimations.slide_out_left);
            }else if (type == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN) {
                ft.setCustomAnimations(SlideAnimations.slide_in_right, SlideAnimations.slide_out_down);
            }else if (type == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP) {
                ft.setCustomAnimations(SlideAnimations.slide_in_right, SlideAnimations.slide_out_up);
            }


            // The fixed tag with replace keeps a single card or results fragment in the container.
            ft.replace(cardContainer.getId(), fragment,"flashcard_fragment").commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return showCard;
    }



    /**
     * Builds a new session from answered items not marked known, resetting each one as it goes.
     * For example, 5 items with 2 answered hard give a 2-card session.
     */
    private void retryWrongItems() {
        dismiss();

        BaseScreen activity = (BaseScreen)getActivity();
        ArrayList wrongItems = new ArrayList();
        if(flashcardItems != null) {
            for (FlashcardItem flashcardItem : (ArrayList<FlashcardItem>) flashcardItems) {
                if (flashcardItem.isAnswered() && !flashcardItem.isKnown()) {
                    flashcardItem.reset();
                    wrongItems.add(flashcardItem);
                }
            }
        }
        TrainingFragment fragment = TrainingFragment.newInstance(set, wrongItems);
        try {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(SlideAnimations.slide_in_right, SlideAnimations.slide_out_left);
            ft.replace(activity.getContainer().getId(), fragment, activity.getSessionFragmentTag()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Analytics.log(Analytics.AnalyticsScreen.TRAINING, Analytics.Action.TRY_AGAIN,getContext());
    }

    /**
     * showMessage has an empty body, so the error text is not shown.
     */
    @Override
    public void onError(String error) {
        showMessage(error);
    }

    @Override
    public void onUtteranceDone(String message) {

    }

    @Override
    public void onRangeStart(String category, final int position) {

    }

    public void showMessage(String message) {

    }

    @Override
    public int getPageId() {
        return 0;
    }

    @Override
    public void onStart(String lang) {

    }

    @Override
    public void onReadyState(boolean error, String languageCode) {

    }

    /**
     * Only the language-not-supported reason produces a short toast naming the language; other
     * reasons are ignored. For example, a second language of "es-ES" has the prefix "es", so the
     * code "es" names the second language.
     */
    @Override
    public void onInitStatus(final int reason, final String languageCode) {
        if (reason == TextToSpeech.LANG_NOT_SUPPORTED) {
            // An unsupported language: a code that matches the second TTS
            // language's prefix before "-" names the second language, and any other names the
            // first.
            String useLanguage = languageCode.equals(AppUtils.getTtsSecondLang(getActivity()).split("-")[0])? AppUtils.getSecondLanguageTitle(getActivity()) : AppUtils.getFirstLanguageTitle(getActivity());
            String text = getActivity().getResources()
                    .getString(StringIds.tts_language_not_supported, new Object[]{useLanguage});
            Toast.makeText(getContext(),text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by each CardFragment before it may speak its title.
     */
    public void stopSpeechIfPlaying(){
        if(speaker == null) return;
        if(speaker.isSpeaking()){
            speaker.stop();
        }
    }

    /**
     * Any exception, such as an index equal to the size or a null list, yields null. For example,
     * 3 items at index 3 give null.
     */
    public FlashcardItem currentItem() {
        try{
            return (FlashcardItem) flashcardItems.get(currentIndex);
        }catch (Exception e){

        }
        return null;
    }
    /**
     * Maps lang 0 to the first language and any other value to the second. It returns silently
     * when the app settings or the player do not support that language.
     */
    public void speakText(String text, int lang) {
        SpeechPlayer.Language language = lang == 0 ? SpeechPlayer.Language.FIRST_LANG
                : SpeechPlayer.Language.SECOND_LANG;


        if (language == SpeechPlayer.Language.FIRST_LANG &&
                (!AppUtils.isTtsFirstLangSupported(getActivity()) || !speaker.isFirstLangAvailable(getContext()))) return;
        if (language == SpeechPlayer.Language.SECOND_LANG &&
                (!AppUtils.isTtsSecondLangSupported(getActivity()) || !speaker.isSecondLangAvailable(getContext()))) return;
        if (speaker == null) return;


        // Stops current speech before new speech starts, so utterances never overlap.
        if (speaker.isSpeaking()) {
            speaker.stop();
        }

        // Blank text only stops the previous speech.
        if (text.trim().isEmpty()) return;

        speaker.speak(language, text, getActivity());
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The back arrow has no field, so it is compared with its resource
        // id directly.
        if (v.getId() == revealButton.getId()) {
            onRevealClicked();
        } else if (v.getId() == nextButtonView.getId()) {
            nextCard();
        } else if (v.getId() == hardButton.getId()) {
            hardNext();
        } else if (v.getId() == easyButton.getId()) {
            easyNext();
        } else if (v.getId() == detailIcon.getId()) {
            openDetail();
        } else if (v.getId() == tryAgainButton.getId()) {
            restartWithItems();
        } else if (v.getId() == tryOthersButton.getId()) {
            tryOtherSets();
        } else if (v.getId() == retryWrongButton.getId()) {
            retryWrongItems();
        }else if (v.getId() == IdRes.flashcard_back) {
            handleBack();
        }
    }

    /**
     * Arguments are read first. Saved state then overrides the index and finished flag and
     * replaces the items; without saved state, loadItems runs and does nothing if the arguments
     * already supplied items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            set = getArguments().getParcelable("set");
            flashcardItems = getArguments().getParcelableArrayList("flashcard_items");

        }
        if(savedInstanceState != null){
            currentIndex = savedInstanceState.getInt("current_index", 0);
            finished = savedInstanceState.getBoolean("finished", false);
        }
        dictionaryHelper = AppDatabaseHelper.getInstance(getContext(), null);
      if(savedInstanceState == null) {
          loadItems();
      }else{
          restoreItems(savedInstanceState);
      }

        super.onCreate(savedInstanceState);
        // The speech player exists only when TTS is supported, and the shared TtsState is reset to
        // STOP.
        if (AppUtils.isTtsSupported(getActivity())) {
            speaker = SpeechPlayer.create(AppUtils.getTtsFirstLang(getActivity()),AppUtils.getTtsSecondLang(getActivity()), this);
            TtsState.state = TtsState.Status.STOP;
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;
        int screenRotation = AppUtils.getScreenRotation(getContext());
        // A screen rotation value of 1 selects the landscape layout.
        if(screenRotation == 1){
            root = inflater.inflate(LayoutRes.fragment_flashcard_landscape, null);
        }else{
            root = inflater.inflate(LayoutRes.fragment_flashcard, null);
        }

        titleText = root.findViewById(IdRes.flashcard_title);
        frontButtons = root.findViewById(IdRes.flashcard_buttons_front);
        backButtons = root.findViewById(IdRes.flashcard_buttons_back);
        finishedView = root.findViewById(IdRes.flashcard_finished);
        revealButton = root.findViewById(IdRes.flashcard_reveal);
        nextButtonView = root.findViewById(IdRes.flashcard_next);
        hardButton = root.findViewById(IdRes.flashcard_hard);
        easyButton = root.findViewById(IdRes.flashcard_easy);
        retryWrongButton = root.findViewById(IdRes.flashcard_retry_wrong);
        detailIcon = root.findViewById(IdRes.flashcard_detail);
        tryAgainButton = root.findViewById(IdRes.flashcard_try_again);
        tryOthersButton = root.findViewById(IdRes.flashcard_try_others);
        knownCountText = root.findViewById( IdRes.known_count );
        unknownCountText = root.findViewById(IdRes.unknown_count);
        progressText = root.findViewById(IdRes.progress_text);
        progressBar = root.findViewById(IdRes.progress_more);

        revealButton.setOnClickListener(this);
        nextButtonView.setOnClickListener(this);
        hardButton.setOnClickListener(this);
        easyButton.setOnClickListener(this);
        detailIcon.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);
        tryOthersButton.setOnClickListener(this);
        retryWrongButton.setOnClickListener(this);
        root.findViewById(IdRes.flashcard_back).setOnClickListener(this);
        cardContainer = root.findViewById(IdRes.flashcard_container);

        titleText.setText(set.getTitle());

        // The first card is shown only on first creation; after recreation, the child fragment
        // manager restores the card it already held.
        if(savedInstanceState == null){
            showCard(currentIndex, AnimationType.NO_ANIMATION, true);
        }

        updateButtons();
        updateProgress();

        // Re-registers this fragment as the speech listener for each new view.
        if (speaker != null) {
            speaker.setListener(this);
        }

        return root;
    }

    /**
     * Stops speech so it does not continue after the session is destroyed.
     */
    @Override
    public void onDestroy(){
        if(speaker != null){
            speaker.stop();
        }
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_index", currentIndex);
        outState.putBoolean("finished", finished);
        // The list is stored only when non-null, which restoreItems must tolerate.
        if(flashcardItems != null){
            outState.putParcelableArrayList("flashcard_items", flashcardItems);
        }
    }


    /**
     * Opens the current item's detail in the host BaseScreen; it does nothing once past the last
     * card.
     */
    public void openDetail() {
         FlashcardItem item = currentItem();
        if(item == null) return;
        BaseScreen activity = (BaseScreen)getActivity();
        if(activity != null){
            activity.showItemDetail(item.getItemId());
        }
    }

    /**
     * flip() runs before re-rendering, so showCard computes the side from the item's new state.
     * setRevealed(true) is applied only when showCard returned true.
     */
    public void flipCard() {
         FlashcardItem item = currentItem();
        if(item == null) return;
        item.flip();
        if(showCard(currentIndex, AnimationType.FLIP_ANIMATION, false)){
            item.setRevealed(true);
        }
        updateButtons();
    }

    public void onRevealClicked() {
        flipCard();
    }


    /**
     * Unlike hardNext and easyNext, this still advances when there is no current item. It marks
     * the item unknown and slides the next card out to the left.
     */
    public void nextCard() {

        FlashcardItem item = currentItem();
        if (item != null) {
            item.markUnknown();
            item.setAnswered(true);
        }

        // The index may reach the list size here; showCard then shows the results.
        currentIndex += 1;

        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, true);
        updateButtons();
        updateProgress();
    }

    /**
     * Records the item as answered and unknown, and slides the card out upward.
     */
    public void hardNext() {
        FlashcardItem item = currentItem();
        if (item == null) return;
        item.markUnknown();
        item.setAnswered( true);
        currentIndex += 1;
        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP, true);
        updateButtons();
        updateProgress();
    }

    /**
     * Records the item as answered and known, and slides the card out downward.
     */
    public void easyNext() {
        FlashcardItem item = currentItem();
        if (item == null) return;
        item.markKnown();
        item.setAnswered(true);
        currentIndex += 1;
        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN, true);
        updateButtons();
        updateProgress();
    }
}
