/*
 * Checks the player that keeps one TextToSpeech engine for each of the two languages, both read
 * from AppUtils. A speak on a language that has no engine yet creates one. The helper then fires
 * that engine's init callback with SUCCESS and drains the main looper so that queued speech and
 * listener calls run. The listener records each event as a "language:ready" or "done id" string in
 * a shared list, which the asserts search.
 */
package app.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The two-language player on the app's languages, through the TextToSpeech shadow. */
@RunWith(RobolectricTestRunner.class)
public class SpeechPlayerTest {

    /**
     * Filled by the listener in order. A test clears it to look only at the events that come
     * later.
     */
    private final List<String> events = new ArrayList<>();
    private SpeechPlayer player;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Resetting the cache and the shadow keeps languages and engine instances from an earlier
        // test from carrying over.
        AppUtils.clearCache();
        ShadowTextToSpeech.reset();
        // The asserts below rely on these two settings resolving to the en-US and es-ES locales.
        player = new SpeechPlayer(AppUtils.getTtsFirstLang(context), AppUtils.getTtsSecondLang(context));
        player.setListener(new SpeechListener() {
            @Override public void onReadyState(boolean ready, String language) { events.add(language + ":" + ready); }
            @Override public void onUtteranceDone(String id) { events.add("done " + id); }
        });
    }

    /** Speaks and lets the new engine of that language report its start. */
    private ShadowTextToSpeech speakOnNewEngine(SpeechPlayer.Language language, String text) {
        player.speak(language, text, context);
        // Takes the most recent engine instance, so this must run right after the speak that
        // created it.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Idling after init lets the speech queued before the engine was ready, and the listener
        // calls, run before the test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    @Test
    public void eachLanguageSpeaksOnItsOwnEngineAndStopsTheOther() {
        // Only locales added here count as available to the shadow engines.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));

        ShadowTextToSpeech english = speakOnNewEngine(SpeechPlayer.Language.FIRST_LANG, "apple");
        ShadowTextToSpeech spanish = speakOnNewEngine(SpeechPlayer.Language.SECOND_LANG, "manzana");

        assertEquals(Arrays.asList("apple"), english.getSpokenTextList());
        assertEquals(new Locale("en", "US"), english.getCurrentLanguage());
        assertEquals(Arrays.asList("manzana"), spanish.getSpokenTextList());
        assertEquals(new Locale("es", "ES"), spanish.getCurrentLanguage());
        // Speaking on the second engine stops the first one.
        assertTrue("speaking Spanish stopped English", english.isStopped());
        assertTrue(events.toString(), events.contains("en:true") && events.contains("es:true"));
        // Utterance ids start with the language code and a dash, so "done es-" marks a finished
        // Spanish utterance.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("done es-")));
    }

    @Test
    public void aMissingLanguageIsReportedAndLaterRefused() {
        // Only English is made available, so the Spanish engine's init finds its language missing
        // and speaks nothing.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));

        ShadowTextToSpeech spanish = speakOnNewEngine(SpeechPlayer.Language.SECOND_LANG, "manzana");
        assertTrue(spanish.getSpokenTextList().isEmpty());
        assertFalse(player.isSecondLangAvailable(context));
        assertTrue(player.isFirstLangAvailable(context));

        events.clear();
        // Once the second language is known to be missing, speak only reports es:false to the
        // listener and leaves the engine silent.
        player.speak(SpeechPlayer.Language.SECOND_LANG, "pan", context);
        assertEquals(Arrays.asList("es:false"), events);
        assertTrue(spanish.getSpokenTextList().isEmpty());
    }
}
