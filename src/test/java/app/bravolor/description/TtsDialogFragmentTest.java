/*
 * Opens TtsDialogFragment over MainActivity with a list of entry ids and checks reading aloud
 * through Robolectric's TextToSpeech shadow. It covers the order of spoken titles, the progress
 * and current-item texts, pause, next, previous, stop, the speed button and the message for a
 * missing language. Each test opens the dialog and presses play, and only then reports the
 * engine's initialisation with initEngine, because the engine is taken as the last one made after
 * play. setUp clears the shadow's static state and stores the highest speed before building the
 * activity, and tearDown destroys the activity after each test.
 */
package app.bravolor.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import app.history.MainScreen;
import app.resources.IdRes;
import app.resources.StringIds;

/** The read-aloud dialog as the selection menus open it, speaking through the TextToSpeech shadow. */
@RunWith(RobolectricTestRunner.class)
public class TtsDialogFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow keeps the last engine and the available languages in static state, so it is
        // cleared before each test.
        ShadowTextToSpeech.reset();
        MainScreen.prepare();
        // the fastest speed keeps the pause between items short
        context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).edit()
                .putString("tts_dialog_speed", TtsDialogFragment.Speed.HIGH.name()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Shows the dialog and waits for its items: up to 100 rounds of a 20 ms sleep plus a
     * main-looper idle, about two seconds, stopping once items is set.
     */
    private Dialog open(int... ids) throws Exception {
        TtsDialogFragment dialog = TtsDialogFragment.newInstance(ids);
        dialog.show(activity.getSupportFragmentManager(), "tts");
        // the items load on a background task
        for (int i = 0; i < 100 && dialog.items == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle lets the views show the loaded items before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog();
    }

    /** The engine the player made, after its initialisation has been reported. */
    private ShadowTextToSpeech initEngine(int status) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(tts);
        // The shadow does not report initialisation by itself, so the listener is called with the
        // given status.
        shadow.getOnInitListener().onInit(status);
        return shadow;
    }

    @Test
    public void playReadsEachEntryInTheGivenOrderThenFinishes() throws Exception {
        // Locale.US is made available here; the last test leaves it out to get the language
        // message.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Dialog dialog = open(5, 1, 2); // cat, apple, bed
        TextView progress = dialog.findViewById(IdRes.tts_progress_text);
        // Nothing has been read yet, so the count is 0 of the 3 items.
        assertEquals("0/3", progress.getText().toString());

        dialog.findViewById(IdRes.tts_play_button).performClick();
        ShadowTextToSpeech engine = initEngine(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle(); // each finished entry queues the next

        assertEquals(Arrays.asList("cat", "apple", "bed"), engine.getSpokenTextList());
        assertTrue(ShadowToast.showedToast(activity.getString(StringIds.tts_playback_finished)));
        // After the last entry, the finished toast shows and the progress goes back to 0/3.
        assertEquals("0/3", progress.getText().toString());
    }

    @Test
    public void pauseHoldsTheReadingWhileNextPreviousStopAndSpeedWork() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Dialog dialog = open(1, 2, 5); // apple, bed, cat
        TextView progress = dialog.findViewById(IdRes.tts_progress_text);
        TextView current = dialog.findViewById(IdRes.tts_current_item_text);
        dialog.findViewById(IdRes.tts_play_button).performClick();
        ShadowTextToSpeech engine = initEngine(TextToSpeech.SUCCESS);
        // Runs one main-looper task at a time, at most 20, until the first title is spoken, so
        // reading is caught at the first item instead of running through.
        for (int i = 0; i < 20 && engine.getSpokenTextList().isEmpty(); i++) ShadowLooper.runMainLooperOneTask();
        assertEquals("apple", current.getText().toString());
        assertEquals("1/3", progress.getText().toString());

        dialog.findViewById(IdRes.tts_play_button).performClick(); // pause: "apple" ends, nothing follows
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("apple"), engine.getSpokenTextList());

        dialog.findViewById(IdRes.tts_next_button).performClick();
        // While paused, next and previous change the current item and the progress count.
        assertEquals("bed", current.getText().toString());
        assertEquals("2/3", progress.getText().toString());
        dialog.findViewById(IdRes.tts_previous_button).performClick();
        assertEquals("apple", current.getText().toString());

        // Stop clears the current title and resets the count to 0/3.
        dialog.findViewById(IdRes.tts_stop_button).performClick();
        assertEquals("0/3", progress.getText().toString());
        assertEquals("", current.getText().toString());

        TextView speed = dialog.findViewById(IdRes.tts_speed_text);
        assertEquals("2x", speed.getText().toString());
        dialog.findViewById(IdRes.tts_speed_button).performClick(); // 2x wraps to 0.5x
        assertEquals("0.5x", speed.getText().toString());
        // The new speed is also written to preferences, where AppUtils reads it back as LOW.
        assertEquals(TtsDialogFragment.Speed.LOW, AppUtils.getTtsDialogSpeed(activity));
    }

    @Test
    public void aLanguageTheEngineLacksShowsItsMessage() throws Exception {
        // no language is installed in the shadow engine
        Dialog dialog = open(1, 2);
        dialog.findViewById(IdRes.tts_play_button).performClick();
        initEngine(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        // The toast fills the format string with the first language's title.
        String expected = activity.getString(StringIds.tts_language_not_supported,
                AppUtils.getFirstLanguageTitle(activity));
        assertTrue(ShadowToast.showedToast(expected));
    }
}
