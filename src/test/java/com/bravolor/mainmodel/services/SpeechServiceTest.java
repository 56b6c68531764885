/*
 * Robolectric tests drive SpeechService through a ServiceController. The speak helper starts it
 * with text and locale extras and completes the shadow engine's initialisation with SUCCESS. It
 * then advances the main looper so that queued work runs. One test checks that the word is spoken
 * in the foreground, that a second start command speaks on the same engine, and that destroy stops
 * and shuts the engine down. The other checks that a language the engine lacks speaks nothing and
 * raises a toast.
 */
package com.bravolor.mainmodel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** The foreground speech service the widget's speaker starts. */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {

    private ServiceController<SpeechService> speak(String text, String locale) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeechService.class)
                .putExtra("EXTRA_TEXT", text).putExtra("EXTRA_LOCALE", locale);
        // create() and startCommand(0, 1) run the service's lifecycle in order. The engine read on
        // the next line is the last TextToSpeech built in that lifecycle.
        ServiceController<SpeechService> controller =
                Robolectric.buildService(SpeechService.class, intent).create().startCommand(0, 1);
        // Robolectric's engine never calls its init listener by itself, so the helper reports
        // SUCCESS by hand. Without this step the service would be left waiting on an engine that
        // never becomes ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // idleFor also runs main-looper tasks posted with delays of up to 100 ms, not only tasks
        // that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    @Test
    public void speaksEachWordInTheForegroundAndStopsTheEngineWhenDestroyed() {
        // the engine has a regional English voice, so plain "en" is available
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
        ServiceController<SpeechService> controller = speak("cat", "en");
        // This is read after speak, so it is the engine made for the first command; the asserts
        // for "dog" below use the same instance.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        assertEquals("cat", shadowOf(tts).getLastSpokenText());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // withIntent swaps the controller's intent, and startId 2 marks this as a second command
        // to the running service. No onInit or idle follows, so "dog" must be spoken directly on
        // the engine that is already initialised.
        controller.withIntent(new Intent().putExtra("EXTRA_TEXT", "dog").putExtra("EXTRA_LOCALE", "en")).startCommand(0, 2);
        assertEquals("dog", shadowOf(tts).getLastSpokenText());

        controller.destroy();
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void aLanguageTheEngineLacksIsReportedAndNothingIsSpoken() {
        // No availability is registered for Spanish in this test, so the shadow engine treats "es"
        // as missing.
        speak("gato", "es");

        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Expects the toast to name the language as Locale renders it in English, not by its code.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(new Locale("es").getDisplayLanguage(Locale.ENGLISH)));
    }
}
