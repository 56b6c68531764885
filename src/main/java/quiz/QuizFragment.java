/*
 * Runs a quiz over a list of QuestionItem entries, showing one card at a time in a child container
 * and switching to a review card once the list runs out or the quiz is ended. Items come from the
 * fragment arguments, from saved state, or are built from ids that the database helper returns for
 * the set's source. The public answerCurrent and goToNextQuestion advance currentIndex, swap the
 * card through showQuestion, and then refresh the counters and the result panel. The result
 * buttons replace this fragment in the activity container with a new quiz over all items or over
 * only the wrongly answered ones. A text-to-speech player is created when supported, and it is
 * released before new speech, when the quiz ends and on destroy.
 */
package quiz;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dictionary.BaseMenuFragment;
import app.dictionary.BaseScreen;
import app.quiz.review.QuizQuestionFragment;
import app.quiz.review.ReviewFragment;
import app.resources.AnimatorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.SlideAnimations;
import app.resources.StringIds;
import app.tts.SpeechListener;
import app.tts.SpeechPlayer;
import app.tts.SpeechPlayer.Language;
import app.tts.TtsState;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.training.QuestionItem;
import com.bravolor.mainmodel.screen.training.Set;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import analytics.Analytics.Action;
import analytics.Analytics.AnalyticsScreen;

public class QuizFragment extends BaseMenuFragment implements View.OnClickListener, SpeechListener {

    /**
     * Selects which custom animations showQuestion applies when it swaps the card; NO_ANIMATION
     * matches no branch, so that transaction runs without animations.
     */
    private enum TransitionType {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION;
    }

    /**
     * No "question_items" list is put in the arguments, so onCreate builds the items from the
     * set's source.
     */
    public static QuizFragment newInstance(final Set set) {
        final QuizFragment fragment = new QuizFragment();
        final Bundle args = new Bundle();
        args.putParcelable("set", set);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used by retryQuiz and retryWrongQuestions; loadQuestions returns early because the list is
     * already set. The raw list is read back in onCreate as the QuestionItem list.
     */
    public static QuizFragment newInstance(final Set set, ArrayList quizList) {
        final QuizFragment fragment = new QuizFragment();
        final Bundle args = new Bundle();
        args.putParcelable("set", set);
        args.putParcelableArrayList("question_items", quizList);
        fragment.setArguments(args);
        return fragment;
    }

    AppDatabaseHelper repository;
    Set set;
    ArrayList<QuestionItem> questionItems;
    SpeechPlayer speaker;
    /**
     * Boxed flag read from the set's extras; it stays null if the fragment had no arguments.
     */
    Boolean autoNext;

    View resultView;
    View retryButton;
    View tryOthersButton;
    View progressBar;
    TextView titleText;
    TextView progressText;
    TextView correctCountView;
    TextView wrongCountView;
    /**
     * Index of the card on screen; after the last answer it equals questionItems.size(), which
     * showQuestion treats as the end of the quiz.
     */
    private int currentIndex = 0;
    /**
     * Saved in state, so a recreated fragment still shows the result panel.
     */
    private boolean finished = false;
    /**
     * True only between showing the review card and the next updateResultState call, so the button
     * countdown starts once per finish.
     */
    private boolean showingResult = false;
    FrameLayout cardContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments must carry a set, since getExtras is called on it without a null check.
        if (getArguments() != null) {
            set = getArguments().getParcelable("set");
            questionItems = getArguments().getParcelableArrayList("question_items");
            autoNext = set.getExtras().getBoolean("auto_next_question", false);
        }
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("current_index", 0);
            finished = savedInstanceState.getBoolean("finished", false);
        }
        repository = AppDatabaseHelper.getInstance(getContext(), null);
        // On first creation the items come from the arguments or the database; after recreation
        // the saved list replaces the argument list, so answered state survives.
        if (savedInstanceState == null) {
            loadQuestions();
        } else {
            restoreQuestions(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        // Without TTS support speaker stays null, and finishQuiz and onDestroy skip it.
        if (AppUtils.isTtsSupported(getActivity())) {
            speaker = SpeechPlayer.create(
                    AppUtils.getTtsFirstLang(getActivity()),
                    AppUtils.getTtsSecondLang(getActivity()),
                    this
            );
            TtsState.state = TtsState.Status.STOP;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;
        // Only ROTATION_90 gets the landscape layout; every other rotation, ROTATION_270 included,
        // uses the portrait layout.
        if (AppUtils.getScreenRotation(getContext()) == Surface.ROTATION_90) {
            view = inflater.inflate(LayoutRes.quizLandscapeLayout, null);
        } else {
            view = inflater.inflate(LayoutRes.quizLayout, null);
        }
        titleText = view.findViewById(IdRes.titleId);
        resultView = view.findViewById(IdRes.resultViewId);
        retryButton = view.findViewById(IdRes.retryId);
        tryOthersButton = view.findViewById(IdRes.tryOthersId);
        progressText = view.findViewById(IdRes.progressTextId);
        progressBar = view.findViewById(IdRes.progressBarId);
        correctCountView = view.findViewById(IdRes.correctCountId);
        wrongCountView = view.findViewById(IdRes.wrongCountId);
        retryButton.setOnClickListener(this);
        tryOthersButton.setOnClickListener(this);
        view.findViewById(IdRes.retryWrongId).setOnClickListener(this);
        view.findViewById(IdRes.closeId).setOnClickListener(this);
        cardContainer = view.findViewById(IdRes.cardContainerId);
        titleText.setText(set.getTitle());
        // After recreation the child fragment manager restores the previous card itself, so a new
        // card is placed only on first creation.
        if (savedInstanceState == null) {
            showQuestion(currentIndex, TransitionType.NO_ANIMATION);
        }
        // Both refreshes run on every view creation, so restored state shows the right counts and
        // panel.
        updateResultState();
        updateProgress();
        if (speaker != null) {
            speaker.setListener(this);
        }
        return view;
    }

    @Override
    public void onStart(String utteranceId) {

    }

    /**
     * Forwards engine errors to onSpeechError, whose body is empty.
     */
    @Override
    public void onError(String errorMsg) {
        onSpeechError(errorMsg);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_index", currentIndex);
        outState.putBoolean("finished", finished);
        if (questionItems != null) {
            // Stored under "flashcard_items", the key restoreQuestions reads, not under the
            // "question_items" argument key.
            outState.putParcelableArrayList("flashcard_items", questionItems);
        }
    }

    /**
     * Shows the result panel when finished. Only while showingResult is set does it start a
     * two-second countdown that keeps both result buttons disabled.
     */
    private void updateResultState() {
        if (finished) {
            resultView.setVisibility(View.VISIBLE);
            if (showingResult) {
                // Keep the result buttons disabled for a short countdown
                retryButton.setEnabled(false);
                tryOthersButton.setEnabled(false);
                // Ticks every second over 2000 ms, and the label shows millisUntilFinished / 1000
                // + 1; for example, 1500 ms left gives 1 + 1 = "(2)".
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The timer can fire after the fragment is detached, where getString
                        // throws; exceptions are swallowed so the late tick does nothing.
                        try {
                            if (retryButton != null) {
                                ((Button) retryButton).setText(getString(StringIds.tryAgain) + " (" + (millisUntilFinished / 1000 + 1) + ")");
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            if (retryButton != null) {
                                ((Button) retryButton).setText(StringIds.tryAgain);
                            }
                            if (retryButton != null) {
                                retryButton.setEnabled(true);
                            }
                            if (tryOthersButton != null) {
                                tryOthersButton.setEnabled(true);
                            }
                        } catch (Exception e) {
                        }
                    }
                }.start();
                // Cleared right after the timer starts, so later calls do not start a second
                // countdown.
                showingResult = false;
            }
        } else {
            QuestionItem item = getCurrentItem();
        }
    }

    private void updateProgress() {
        // Clamped so the label never passes the total: with 10 items and currentIndex 10 after the
        // last answer it reads "10/10".
        int current = Math.min(currentIndex + 1, questionItems.size());
        progressText.setText(current + "/" + questionItems.size());
        // The animation starts from the bar's current layout weight.
        float oldProgressWeight = ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).weight;
        int correctCount = 0;
        int incorrectCount = 0;
        int totalItems = questionItems.size();
        for (QuestionItem item : questionItems) {
            if (item.isAnswered()) {
                if (item.isCorrectAnswered()) {
                    correctCount++;
                } else {
                    incorrectCount++;
                }
            }
        }
        int totalAnswered = correctCount + incorrectCount;
        correctCountView.setText(correctCount + "");
        wrongCountView.setText(incorrectCount + "");
        // The bar weight is the correct share of the answered items, or 0.5 when none are
        // answered; for example, 3 correct and 1 wrong animates to 0.75 over 300 ms.
        float newProgressWeight = totalAnswered == 0 ? 0.5f : (float) correctCount / (float) totalAnswered;
        ValueAnimator animator = ValueAnimator.ofFloat(oldProgressWeight, newProgressWeight);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> applyProgressWeight(animation));
        animator.start();
    }

    /**
     * Removes this fragment through the parent manager; failures are swallowed.
     */
    private void dismiss() {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Under Espresso tests the fragment is dismissed at once. Otherwise a finished quiz is
     * dismissed, and an unfinished one asks for confirmation; a yes ends the quiz and shows the
     * review card instead of closing. The method always returns false.
     */
    private boolean handleBack() {
        if (!AppUtils.isEspressoTest()) {
            if (finished) {
                dismiss();
            } else {
                new MaterialAlertDialogBuilder(getContext()).setMessage(StringIds.finishQuizConfirm).
                        setCancelable(true).
                        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishQuiz();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }
        } else {
            dismiss();
        }
        return false;
    }

    /**
     * finished is set before showQuestion so that the review card is chosen even while
     * currentIndex is still inside the list. showQuestion sets showingResult, so the following
     * updateResultState starts the button countdown.
     */
    private void finishQuiz() {
        if (speaker != null && speaker.isSpeaking()) {
            speaker.release();
        }
        finished = true;
        showQuestion(currentIndex, TransitionType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        updateResultState();
        if (questionItems != null) {
            Analytics.log(AnalyticsScreen.QUIZ, Action.FINISH, getContext());
        }
    }

    /**
     * Writes the animated value into the bar's weight and requests a layout so each frame is
     * drawn.
     */
    private void applyProgressWeight(final ValueAnimator animation) {
        ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).weight = (Float) animation.getAnimatedValue();
        progressBar.requestLayout();
    }

    private void restoreQuestions(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // getParcelableArrayList returns null when nothing was saved under this key.
        questionItems = savedInstanceState.getParcelableArrayList("flashcard_items");
    }

    /**
     * A list passed in the arguments is kept. Only type 1 queries the repository, picking the
     * query by source; other types leave ids null.
     */
    private void loadQuestions() {
        if (questionItems != null) {
            return;
        }
        List<Integer> ids = null;
        if (set.getType() == 2) {

        } else if (set.getType() == 1) {
            // Source -1 queries favorites, -3 uses the history set, and -2 uses bookmarked ids.
            // Any other source is treated as a RandomSet. The casts require the set to be that
            // subclass.
            if (set.getSource() == -1) {
                ids = repository.queryFavoriteItemIds(set.count, set.orderType, set.lang);
            } else if (set.getSource() == -3) {
                Set.HistorySet historySet = (Set.HistorySet) set;
                ids = repository.getItemIds(historySet.count, historySet.sinceTimestamp, historySet.orderType, historySet.lang);
            } else if (set.getSource() == -2) {
                Set.BookmarkSet bookmarkSet = (Set.BookmarkSet) set;
                ids = repository.getBookmarkItemIds(bookmarkSet.itemIds, bookmarkSet.count, bookmarkSet.orderType, bookmarkSet.lang);
            } else {
                Set.RandomSet randomSet = (Set.RandomSet) set;
                ids = repository.getItemIds(randomSet.count, randomSet.lang, randomSet.itemIds);
            }
        }
        // With null ids questionItems stays null. An empty id list gives an empty quiz, which
        // showQuestion sends straight to the review, because index 0 >= size 0.
        if (ids != null) {
            questionItems = new ArrayList<>();
            for (final Integer id : ids) {
                final QuestionItem item = new QuestionItem(id);
                questionItems.add(item);
            }
        }
    }

    /**
     * Calls onClearAll only when the host activity is a BaseScreen; any other host is left alone.
     */
    private void notifyQuizFinished() {
        if (getActivity() != null) {
            if (getActivity() instanceof BaseScreen) {
                ((BaseScreen) getActivity()).onClearAll();
            }
        }
    }
    /**
     * Removes this fragment, resets every item, and puts a new quiz over the same list into the
     * activity's container under the session tag. The cast requires the host to be a BaseScreen.
     */
    private void retryQuiz() {
        dismiss();
        BaseScreen activity = ((BaseScreen) getActivity());
        if (questionItems != null)
            for (QuestionItem item : questionItems) {
                item.reset();
            }
        QuizFragment fragment = QuizFragment.newInstance(set, questionItems);
        try {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(SlideAnimations.enterFromRight, SlideAnimations.exitToLeft);
            ft.replace(activity.getContainer().getId(), fragment, activity.getSessionFragmentTag()).commit();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        Analytics.log(AnalyticsScreen.QUIZ, Action.TRY_AGAIN, getContext());
    }

    /**
     * Closes the quiz and logs the choice.
     */
    private void tryOtherQuizzes() {
        dismiss();
        Analytics.log(AnalyticsScreen.QUIZ, Action.TRY_OTHERS, getContext());
    }

    /**
     * Index past the end or a finished quiz selects the review card, which sets finished and
     * showingResult and notifies the host; with 5 items, index 5 selects the review. The review
     * receives currentIndex, not the index argument. Returns false when the review is chosen or
     * the transaction fails.
     */
    private boolean showQuestion(int index, TransitionType transitionType) {
        boolean nextCreated = true;
        Fragment fragment;
        if (index >= questionItems.size() || finished) {
            fragment = ReviewFragment.newInstance(questionItems, currentIndex, false);
            finished = true;
            showingResult = true;
            notifyQuizFinished();
            nextCreated = false;
        } else {
            fragment = QuizQuestionFragment.newInstance(questionItems.get(index).getId());
            showingResult = false;
        }
        final Fragment f = fragment;
        try {
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (transitionType == TransitionType.FLIP_ANIMATION) {
                ft.setCustomAnimations(AnimatorRes.cardFlipEnter, AnimatorRes.cardFlipExit, AnimatorRes.cardFlipPopEnter, AnimatorRes.cardFlipPopExit);
            } else if (transitionType == TransitionType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT) {
                ft.setCustomAnimations(SlideAnimations.enterFromRight, SlideAnimations.exitToLeft);
            } else if (transitionType == TransitionType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN) {
                ft.setCustomAnimations(SlideAnimations.enterFromRight, SlideAnimations.exitToDown);
            } else if (transitionType == TransitionType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP) {
                ft.setCustomAnimations(SlideAnimations.enterFromRight, SlideAnimations.exitToUp);
            }
            // The fixed tag and replace keep a single card in the container.
            ft.replace(cardContainer.getId(), f, "questioncard_fragment").commit();
        } catch (final Exception e) {
            e.printStackTrace();
            nextCreated = false;
        }
        return nextCreated;
    }

    /**
     * Keeps only the items answered wrongly, resets them, and starts a new quiz over them; for
     * example, 7 correct, 2 wrong and 1 unanswered give a 2-item quiz. With no wrong answers the
     * new quiz opens on the review card.
     */
    private void retryWrongQuestions() {
        dismiss();
        BaseScreen activity = ((BaseScreen) getActivity());
        ArrayList wrongItems = new ArrayList();
        if (questionItems != null) for (QuestionItem item : questionItems) {
            if (item.isAnswered() && !item.isCorrectAnswered()) {
                item.reset();
                wrongItems.add(item);
            }
        }
        QuizFragment fragment = QuizFragment.newInstance(set, wrongItems);
        try {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(SlideAnimations.enterFromRight, SlideAnimations.exitToLeft);
            ft.replace(activity.getContainer().getId(), fragment, activity.getSessionFragmentTag()).commit();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only errorType -2 is handled. code is compared with the part of the second TTS tag before
     * "-" (for example "en-US" gives "en"); a match names the second language, and anything else
     * names the first.
     */
    @Override
    public void onInitStatus(final int errorType, final String code) {
        // -2: the requested TTS language is not available
        if (errorType == -2) {
            String languageTitle;
            if (code.equals(AppUtils.getTtsSecondLang(getActivity()).split("-")[0])) {
                languageTitle = AppUtils.getSecondLanguageTitle(getContext());
            } else {
                languageTitle = AppUtils.getFirstLanguageTitle(getContext());
            }
            String msg = getActivity().getResources().getString(StringIds.ttsLanguageNotAvailable, languageTitle);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean canGoBack() {
        return handleBack();
    }

    @Override
    public void onUtteranceStart(String nameOrId) {

    }

    public void onSpeechError(String errMsg) {

    }

    @Override
    public void onReadyState(boolean withEngineError, String nameOrId) {

    }

    @Override
    public void onRangeStart(String nameOrId, int progress) {

    }

    /**
     * Returns null instead of throwing when the list is null or the index is past its end, as
     * after the last answer.
     */
    public QuestionItem getCurrentItem() {
        QuestionItem item = null;
        try {
            item = questionItems.get(currentIndex);
        } catch (Exception e) {
        }
        return item;
    }

    /**
     * Pre-increments, so the card for the next index is shown; past the end this switches to the
     * review card.
     */
    public void goToNextQuestion() {
        showQuestion(++currentIndex, TransitionType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        updateProgress();
        updateResultState();
    }

    public boolean isAutoNext() {
        return autoNext;
    }

    /**
     * Records the answer on the current item and returns if there is none. With auto-next,
     * currentIndex moves at once, so getCurrentItem already returns the next item during the
     * one-second delay before the card and counters refresh. Without it, the view waits for
     * goToNextQuestion.
     */
    public void answerCurrent(final boolean correct) {
        final QuestionItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        item.setAnswered(true);
        item.setCorrectAnswered(correct);
        if (isAutoNext()) {
            currentIndex++;
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Exceptions are swallowed in case the fragment is gone when the timer ends.
                    try {
                        showQuestion(currentIndex, TransitionType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
                        updateProgress();
                        updateResultState();
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    /**
     * Retry and try-others are matched by the ids of the stored buttons, and the other two by
     * resource ids. Close follows the same path as back.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == retryButton.getId()) {
            retryQuiz();
        } else if (v.getId() == tryOthersButton.getId()) {
            tryOtherQuizzes();
        } else if (v.getId() == IdRes.retryWrongId) {
            retryWrongQuestions();
        } else if (v.getId() == IdRes.closeId) {
            handleBack();
        }
    }

    @Override
    public int getPageId() {
        return 0;
    }

    /**
     * orderPlace 0 selects the first language and any other value the second. The method returns
     * if that language is unsupported or unavailable, stops any current utterance, and ignores
     * blank text.
     */
    public void speak(String text, int orderPlace) {
        Language language;
        if (orderPlace == 0) {
            language = Language.FIRST_LANG;
        } else {
            language = Language.SECOND_LANG;
        }
        if (language == Language.FIRST_LANG && (!AppUtils.isTtsFirstLangSupported(getActivity()) || !speaker.isFirstLangAvailable(getContext()))) {
            return;
        }
        if (language == Language.SECOND_LANG && (!AppUtils.isTtsSecondLangSupported(getActivity()) || !speaker.isSecondLangAvailable(getContext()))) {
            return;
        }
        if (speaker == null) {
            return;
        }
        if (speaker.isSpeaking()) {
            speaker.release();
        }
        if (!text.trim().isEmpty()) {
            speaker.speak(language, text, getActivity());
        }
    }

    /**
     * The player is released before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (speaker != null) {
            speaker.release();
        }
        super.onDestroy();
    }
}
