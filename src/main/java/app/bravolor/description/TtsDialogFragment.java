/*
 * Shows a dialog that reads a list of dictionary items aloud one after another, each in the
 * language its lang value selects. The item ids arrive in the fragment arguments, and a background
 * task loads the items and sorts them back into the order of those ids. Play starts a chain:
 * speakCurrent advances currentIndex and hands the item's title to the shared static SpeechPlayer,
 * and each onUtteranceDone callback calls speakCurrent again after a delay set by the speed
 * setting. The playing and paused flags gate that chain, so pause, stop and the end of the list
 * all work by changing them. The progress text and bar are redrawn from currentIndex and
 * itemCount.
 */
package app.bravolor.description;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import analytics.Analytics;
import app.dictionary.BaseScreen;
import app.dictionary.DictItem;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.resources.StyleRes;
import app.tts.SpeechListener;
import app.tts.SpeechPlayer;
import ui.BaseTask;

/**
 * Handles both the button clicks and the SpeechListener callbacks; onCreate registers the fragment
 * as the engine's listener.
 */
public class TtsDialogFragment extends DialogFragment implements View.OnClickListener, SpeechListener {

    private boolean isEnabled;
    /**
     * playing is true from the first play press until stop or the end of the list; paused only
     * matters while playing, which gives three states: idle, speaking and paused.
     */
    private boolean playing;
    private boolean paused;
    /**
     * Each flag lets ensureLanguageAvailable show its error toast only on the first failure for
     * that language; stop and end of playback clear both flags, so a new run warns again.
     */
    private boolean firstLangFailed;
    private boolean secondLangFailed;

    ImageView closeButton;
    View playPauseButton;
    ImageView playPauseIcon;
    View stopButton;
    TextView currentItemText;
    TextView progressText;
    LinearLayout progressBar;
    View nextButton;
    View previousButton;
    View speedButton;
    TextView speedText;
    View highlightView;
    private ValueAnimator blinkAnimator;
    Speed speed;

    /**
     * Static, so one engine is shared by dialog instances until onDestroy clears it; onCreate only
     * builds one when the field is null.
     */
    private static SpeechPlayer sTtsEngine;

    String firstLang;
    String secondLang;
    AppDatabaseHelper helper;
    int[] itemIds;
    /**
     * Index of the item last spoken or shown; -1 means before the first item, and speakCurrent
     * increments it before reading.
     */
    int currentIndex;
    /**
     * Fixed when the background load finishes; the progress text and bar use it as the
     * denominator.
     */
    int itemCount;
    /**
     * Null until the background load finishes, which is why the play and skip-forward handlers
     * check it first.
     */
    List items;


    /**
     * Bundle key under which newInstance stores the item id array and onCreate reads it back.
     */
    public static String ARG_ITEM_KEY = "item_key_id";
    public String subtitle = "";

    @Override
    public void onError(String error) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each creation starts fresh: nothing read yet and no language failures recorded.
        currentIndex = -1;
        playing = false;
        paused = false;
        firstLangFailed = false;
        secondLangFailed = false;

        helper = AppDatabaseHelper.getInstance(getActivity(), null);
        isEnabled = AppUtils.isTwoLanguageSupported(getContext());
        firstLang = AppUtils.getTtsFirstLang(getActivity());
        secondLang = AppUtils.getTtsSecondLang(getActivity());
        if (sTtsEngine == null) {
            sTtsEngine = new SpeechPlayer(firstLang, secondLang);
        }
        // The listener is set even when an engine already exists, so callbacks from the shared
        // engine reach the newest instance.
        sTtsEngine.setListener(this);
        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(ARG_ITEM_KEY);
        }
        // The items are loaded off the main thread. Until then items stays null, and skip or
        // play presses are ignored.
        new BaseTask() {

            protected String runWork(String... params) {

                // Maps each requested id to its position, e.g. ids {7, 3, 9} give 7→0, 3→1, 9→2,
                // so the comparator can restore that order whatever order the database returns.
                final HashMap idIndex = new HashMap();
                for (int i = 0; i < itemIds.length; i++) {
                    idIndex.put(itemIds[i], i);
                }
                items = helper.getItemsByIds(itemIds, false, false);
                // keep the items in the order of the requested ids
                Collections.sort(items, new Comparator<DictItem>() {
                    @Override
                    public int compare(DictItem item1, DictItem item2) {
                        if ((Integer) idIndex.get(item1.id) > (Integer) idIndex.get(item2.id))
                            return 1;
                        else if ((Integer) idIndex.get(item1.id) < (Integer) idIndex.get(item2.id))
                            return -1;
                        else return 0;
                    }
                });
                // From here on updateProgress and resetProgressView divide by this count.
                itemCount = items.size();
                return null;
            }

            protected void showResult(String result) {
                // The view may not exist yet if the load finishes before onCreateDialog; in that
                // case onCreateDialog sets this text itself once items is non-null.
                if (progressText != null)
                    progressText.setText(0 + "/" + items.size());
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // Adapts BaseTask's untyped entry point to runWork's String varargs by copying the
                // parameters into a String array.
                return runWork(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            @Override
            protected void onPostExecute(Object result) {
                showResult((String) result);
            }
        }.execute(new String[]{""});
        // Closes the host screen's panel; this cast requires the activity to be a BaseScreen.
        if (getActivity() != null)
            ((BaseScreen) getActivity()).togglePanel(null, false);
        Analytics.log(Analytics.AnalyticsScreen.TTS_PLAYER, Analytics.Action.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The views are kept in fields because the playback methods update them later, partly from
        // posted runnables.
        View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_tts_player, null);
        playPauseButton = view.findViewById(IdRes.tts_play_button);
        playPauseIcon = view.findViewById(IdRes.tts_play_icon);
        stopButton = view.findViewById(IdRes.tts_stop_button);
        nextButton = view.findViewById(IdRes.tts_next_button);
        previousButton = view.findViewById(IdRes.tts_previous_button);
        speedButton = view.findViewById(IdRes.tts_speed_button);
        speedText = view.findViewById(IdRes.tts_speed_text);
        currentItemText = view.findViewById(IdRes.tts_current_item_text);
        progressBar = view.findViewById(IdRes.tts_progress_bar);
        progressText = view.findViewById(IdRes.tts_progress_text);
        highlightView = view.findViewById(IdRes.tts_highlight_view);

        closeButton = view.findViewById(IdRes.tts_close_button);
        closeButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        // Speed is read from the same saved setting that cycleSpeed writes.
        speed = AppUtils.getTtsDialogSpeed(getContext());
        // Covers a background load that finished before the dialog views existed.
        if (items != null)
            progressText.setText(0 + "/" + items.size());
        updateSpeedLabel();
        // Highlight pulse: alpha goes from 0.4 to 0.8 and back once per second, repeating until
        // endAnimationNow calls end().
        blinkAnimator = ValueAnimator.ofFloat(0.4f, 0.8f, 0.4f);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setDuration(1000);
        blinkAnimator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (highlightView != null) {
                    float alpha = (float) animation.getAnimatedValue();
                    highlightView.setAlpha(alpha);
                }
            }
        });

        // end() jumps to the last frame and fires this, so the highlight is left fully opaque, not
        // at the pulse's 0.4.
        blinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Final frame
                if (highlightView != null) {
                    highlightView.setAlpha(1f);
                }
            }

        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Taps outside the dialog do not dismiss it; the close button does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = StyleRes.dialog_animation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Three speed steps: getSpeedDelay maps them to the pause between items and updateSpeedLabel
     * to 0.5x, 1x and 2x.
     */
    public enum Speed {
        LOW, NORMAL, HIGH
    }

    /**
     * A lang value of 0 selects the first configured language; any other value selects the second.
     */
    private SpeechPlayer.Language toLanguage(int languageIndex) {
        if (languageIndex == 0)
            return SpeechPlayer.Language.FIRST_LANG;
        else return SpeechPlayer.Language.SECOND_LANG;
    }

    /**
     * Returns true when both the engine and the saved settings support the language. On failure it
     * shows a toast naming the language, but only the first time that language fails in a run.
     * With no engine it returns false without a toast. The toast is posted with runOnUiThread
     * because speakCurrent can call this from a background task.
     */
    private boolean ensureLanguageAvailable(final SpeechPlayer.Language language) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        // Generic message, replaced by a language-specific one when a language check fails.
        String text = getString(StringIds.tts_language_error);
        boolean togglePlayBack = false;
        if (language == SpeechPlayer.Language.FIRST_LANG && sTtsEngine != null) {
            if (!sTtsEngine.isFirstLangAvailable(getContext()) || !AppUtils.isTtsFirstLangSupported(getActivity())) {
                text = getString(StringIds.tts_language_not_supported, AppUtils.getFirstLanguageTitle(getContext()));
                // togglePlayBack here only decides whether the toast is shown: true on the first
                // failure, false after it.
                togglePlayBack = !firstLangFailed;
                firstLangFailed = true;
            } else return true;
        } else if (language == SpeechPlayer.Language.SECOND_LANG) {
            if (sTtsEngine != null) {
                if (!sTtsEngine.isSecondLangAvailable(getContext()) || !AppUtils.isTtsSecondLangSupported(getActivity())) {
                    text = getString(StringIds.tts_language_not_supported, AppUtils.getSecondLanguageTitle(getContext()));
                    togglePlayBack = !secondLangFailed;
                    secondLangFailed = true;
                } else return true;
            }
        }
        if (togglePlayBack) {
            final String finalText = text;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, finalText, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return false;
    }

    /**
     * The ids travel in the arguments bundle, which the fragment keeps when it is recreated.
     */
    public static TtsDialogFragment newInstance(int[] itemIds) {
        TtsDialogFragment fragment = new TtsDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_ITEM_KEY, itemIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id against the bound buttons, so onCreateDialog must have run.
        if (v.getId() == closeButton.getId()) {
            dismissDialog();
        } else if (v.getId() == playPauseButton.getId()) {
            togglePlayPause();
        } else if (v.getId() == speedButton.getId()) {
            cycleSpeed();
        } else if (v.getId() == stopButton.getId()) {
            stopPlayback();
        } else if (v.getId() == previousButton.getId()) {
            skipBack();
        } else if (v.getId() == nextButton.getId()) {
            skipForward();
        }
    }

    /**
     * Steps LOW → NORMAL → HIGH → LOW, saves the choice and relabels the button. The new delay
     * takes effect at the next item, because getSpeedDelay is read each time speakCurrent is
     * called.
     */
    private void cycleSpeed() {
        ((BaseScreen) getActivity()).togglePanel(null, false);
        if (speed == Speed.LOW) {
            speed = Speed.NORMAL;
        } else if (speed == TtsDialogFragment.Speed.NORMAL) {
            speed = Speed.HIGH;
        } else {
            speed = Speed.LOW;
        }
        AppUtils.saveTtsSpeed(getActivity(), speed);
        updateSpeedLabel();
        Analytics.log(Analytics.AnalyticsScreen.TTS_PLAYER, Analytics.Action.SPEED, getContext());
    }

    private void dismissDialog() {
        TtsDialogFragment.this.getDialog().dismiss();
    }

    /**
     * Moves the index forward and stops at the last item; with 5 items, index 4 stays 4. While
     * speaking, only the bar moves, with force set so the animation halts if playback stops, and
     * speakCurrent sets the title when it reads on. Otherwise the new item's title is shown at
     * once.
     */
    private void skipForward() {
        if (items == null)
            return;
        if (currentIndex < items.size() - 1)
            currentIndex++;
        if (playing && !paused) {
            updateProgress(true);
        } else {
            updateProgress(false);
            updateCurrentItemText();
        }
    }

    /**
     * Three-way toggle: from idle it starts a new run, from paused it resumes, and while speaking
     * it pauses. Pausing only sets the flag, so the current utterance finishes and onUtteranceDone
     * then declines to go on. Resuming calls speakCurrent, which moves on to the next item.
     */
    private void togglePlayPause() {
        if (items == null)
            return;
        if (!playing) {
            resumeAnimation();

            // The image is an animated drawable, so start() plays the morph from the play icon to
            // the pause icon.
            playPauseIcon.setImageResource(DrawableRes.anim_play_to_pause);
            ((Animatable) playPauseIcon.getDrawable()).start();
            startPlayback();
            Analytics.log(Analytics.AnalyticsScreen.TTS_PLAYER, Analytics.Action.PLAY, getContext());
        } else if (paused) {
            resumeAnimation();
            playPauseIcon.setImageResource(DrawableRes.anim_play_to_pause);
            ((Animatable) playPauseIcon.getDrawable()).start();
            paused = false;
            speakCurrent(false, getSpeedDelay());
            Analytics.log(Analytics.AnalyticsScreen.TTS_PLAYER, Analytics.Action.RESUME, getContext());
        } else {
            endAnimationNow();
            playPauseIcon.setImageResource(DrawableRes.anim_pause_to_play);
            ((Animatable) playPauseIcon.getDrawable()).start();

            paused = true;
            Analytics.log(Analytics.AnalyticsScreen.TTS_PLAYER, Analytics.Action.PAUSE, getContext());
        }
    }

    /**
     * Steps back one item but never below -1, the before-first position; from 0 it goes to -1 and
     * the progress shows 0/N. While speaking, the next item read is the one after the new index.
     */
    private void skipBack() {
        if (currentIndex > -1)
            currentIndex--;
        if (playing && !paused) {
            updateProgress(true);
        } else {
            updateProgress(false);
            updateCurrentItemText();
        }
        Analytics.log(Analytics.AnalyticsScreen.TTS_PLAYER, Analytics.Action.PREVIOUS, getContext());
    }

    /**
     * Called when speakCurrent moves past the last item, and posted to the UI thread because
     * speakCurrent may be running on a background task. The index and bar are reset only if
     * playing is still set; then all flags return to idle and a toast reports the end.
     */
    private void onPlaybackFinished() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endAnimationNow();
                    // The icon morphs back to play only while it shows pause, that is while
                    // speaking; a paused player already shows play.
                    boolean playPause = playing && !paused && playPauseIcon != null;
                    if (playPause) {
                        playPauseIcon.setImageResource(DrawableRes.anim_pause_to_play);
                        ((Animatable) playPauseIcon.getDrawable()).start();
                    }
                    if (playing) {
                        currentIndex = -1;
                        resetProgressView();
                    }
                    paused = false;
                    playing = false;
                    firstLangFailed = false;
                    secondLangFailed = false;
                    if (getContext() != null)
                        Toast.makeText(getContext(), StringIds.tts_playback_finished, Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Ends a run from any state: the flags go to idle, the engine stops if it is speaking, the
     * index returns to -1 and the bar empties. Clearing playing also makes a speakCurrent that is
     * asleep return when it wakes.
     */
    private void stopPlayback() {
        endAnimationNow();
        boolean playPauseChange = playing && !paused && playPauseIcon != null;
        if (playPauseChange) {
            playPauseIcon.setImageResource(DrawableRes.anim_pause_to_play);
            ((Animatable) playPauseIcon.getDrawable()).start();
        }

        paused = false;
        playing = false;
        firstLangFailed = false;
        secondLangFailed = false;

        if (sTtsEngine != null && sTtsEngine.isSpeaking())
            sTtsEngine.stop();
        currentIndex = -1;
        resetProgressView();
        Analytics.log(Analytics.AnalyticsScreen.TTS_PLAYER, Analytics.Action.STOP, getContext());
    }

    /**
     * Advances to the next item and speaks it. force is true when called from onUtteranceDone: the
     * method then sleeps for the speed delay and rechecks the flags, because a pause or stop may
     * have come in meanwhile. speedDelayMillis is used only when force is true. An item whose
     * language is unavailable is skipped by calling this method again on a background task.
     */
    private void speakCurrent(boolean force, long speedDelayMillis) {

        if (paused || !playing)
            return;
        if (force) {
            try {
                Thread.sleep(speedDelayMillis);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            if (paused || !playing)
                return;
        }

        // Pre-increment: with 3 items, index 2 becomes 3, which ends the run instead of reading.
        if (++currentIndex >= items.size()) {
            onPlaybackFinished();
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        DictItem item = (DictItem) items.get(currentIndex);
        final SpeechPlayer.Language language = toLanguage(item.lang);
        final String text = item.title;
        // View updates go through runOnUiThread because this method does not always run on the
        // main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentItemText.setText(text);
                updateProgress(true);
            }
        });
        if (!ensureLanguageAvailable(language)) {

            // language unavailable: move on to the next item in the background
            new BaseTask() {

                protected String runWork(String... params) {
                    speakCurrent(false, 100);
                    return null;
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return runWork(java.util.Arrays.copyOf(params, params.length, String[].class));
                }

            }.execute(new String[]{""});
            return;
        }

        // The chain goes on when the engine reports the utterance done through onUtteranceDone.
        if (sTtsEngine != null)
            sTtsEngine.speak(language, text, getContext());
    }

    /**
     * Sets the text to 0 of itemCount, clears the title and shrinks the bar's layout weight to 0
     * over 300 ms; once the texts are set it stops early if the weight is already 0. The weight is
     * a share of the parent LinearLayout, so the parent is asked for a new layout on each frame.
     */
    private void resetProgressView() {
        progressText.setText(0 + "/" + itemCount);
        currentItemText.setText("");
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        float startWeight = params.weight;
        if (startWeight == 0)
            return;
        ValueAnimator progressAnimation = ValueAnimator.ofFloat(startWeight, 0);
        progressAnimation.setDuration(300); // 300ms animation

        progressAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                layoutParams.weight = (float) animation.getAnimatedValue();
                progressBar.getParent().requestLayout();
            }
        });
        progressAnimation.start();

    }

    /**
     * Restarts the highlight pulse from its first frame.
     */
    private void resumeAnimation() {
        if (blinkAnimator != null)
            blinkAnimator.start();
    }

    /**
     * The clamp keeps speakCurrent's pre-increment inside the list: with 5 items and index 4, the
     * index becomes 3, so the last item is read and the run does not end at once. An index below
     * -1 becomes -1, so reading starts at the first item.
     */
    private void startPlayback() {
        playing = true;
        if (currentIndex >= items.size() - 1) {
            currentIndex = items.size() - 2;
        } else if (currentIndex < -1) {
            currentIndex = -1;
        }
        speakCurrent(false, getSpeedDelay());
    }

    private void endAnimationNow() {
        if (blinkAnimator != null) {
            blinkAnimator.end(); // trigger onAnimationEnd and update alpha
        }
    }

    /**
     * Sets the text to the 1-based position and animates the bar's weight to the share done; index
     * 2 of 5 items shows 3/5 and weight 0.6. With force set, frames apply only while playing, so a
     * stop that resets the bar is not overwritten by a running animation.
     */
    private void updateProgress(final boolean force) {

        progressText.setText((currentIndex + 1) + "/" + itemCount);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        float startWeight = params.weight;
        float toWeight = (float) (currentIndex + 1) / itemCount;
        // Nothing to animate when the bar is already at the target, as with repeated skips at the
        // last item.
        if (startWeight == toWeight)
            return;
        ValueAnimator progressAnimation = ValueAnimator.ofFloat(startWeight, toWeight);
        progressAnimation.setDuration(300); // 300ms animation

        progressAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ((!force) || (force && playing)) {
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                    layoutParams.weight = (float) animation.getAnimatedValue();
                    progressBar.requestLayout();
                }
            }
        });
        progressAnimation.start();

    }

    /**
     * Shows the title at currentIndex once the view and items exist; at -1 it leaves the text as
     * it is.
     */
    private void updateCurrentItemText() {
        if (currentItemText == null || items == null)
            return;
        if (currentIndex > -1 && currentIndex < items.size()) {
            DictItem item = (DictItem) items.get(currentIndex);
            currentItemText.setText(item.title);
        }
    }

    /**
     * Pause in milliseconds before each next item: 1200 for LOW, 50 for HIGH and 600 otherwise.
     */
    private long getSpeedDelay() {
        if (speed == TtsDialogFragment.Speed.LOW) {
            return 1200;
        } else if (speed == TtsDialogFragment.Speed.HIGH) {
            return 50;
        }
        return 600;
    }

    private void updateSpeedLabel() {
        if (speed == TtsDialogFragment.Speed.LOW) {
            speedText.setText("0.5x");
        } else if (speed == TtsDialogFragment.Speed.HIGH) {
            speedText.setText("2x");
        } else {
            speedText.setText("1x");
        }
    }

    @Override
    public void onStart(String utteranceId) {

    }

    @Override
    public void onReadyState(boolean success, String utteranceId) {

    }

    @Override
    public void onUtteranceDone(String utteranceId) {
        // Continues the chain only while speaking; after a pause or stop the chain ends here.
        if (playing && !paused) {
            speakCurrent(true, getSpeedDelay());
        }
    }

    @Override
    public void onInitStatus(int status, String languageCode) {
        // Only an unsupported language is handled. The slot is picked by comparing the language
        // code with the second language's code before the '-'. Anything else counts as the first
        // slot.
        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            String firstLangCode = firstLang.split("-")[0];
            // If the chosen language also fails the app's checks, the current item is skipped by
            // moving on to the next one.
            if (!ensureLanguageAvailable(languageCode.equals(secondLang.split("-")[0]) ? SpeechPlayer.Language.SECOND_LANG : SpeechPlayer.Language.FIRST_LANG)) {
                speakCurrent(false, 100);
            }
        }
    }

    @Override
    public void onRangeStart(String utteranceId, int progress) {

    }


    @Override
    public void onUtteranceStop(String utteranceId) {

    }

    @Override
    public void onDestroy() {
        // The shared engine is released here and the static field is cleared, so a later
        // instance builds a new engine.
        if (sTtsEngine != null) {
            sTtsEngine.release();
            sTtsEngine.stop();
            sTtsEngine = null;
        }
        super.onDestroy();
    }

    /**
     * Pops the close button in from zero size around its centre each time the dialog resumes: it
     * waits 400 ms, then grows over 200 ms with an overshoot.
     */
    @Override
    public void onResume() {
        super.onResume();
        Animation scaleAnimation = new ScaleAnimation(
                0f, 1f, // X scale
                0f, 1f, // Y scale
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation.setDuration(200);
        scaleAnimation.setStartOffset(400);
        scaleAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);

        if (closeButton != null) {
            closeButton.startAnimation(scaleAnimation);
        }
    }


}
