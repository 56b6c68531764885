/*
 * Keeps one Slot per language, holding a lazily created TextToSpeech engine, a generation number,
 * a three-valued ready flag and any text waiting for initialisation, all guarded by the player's
 * monitor. speak() settles under the lock whether to refuse, wait, create an engine or speak, then
 * calls the engines outside it. Each engine's init result is posted to onEngineInit on the main
 * thread, which checks the language, records readiness and speaks the waiting text. One
 * UtteranceProgressListener serves both engines, updating TtsState and forwarding events.
 */
package app.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Speaks text in one of two fixed languages through {@link TextToSpeech}, with one engine for each
 * language.
 *
 * <p>The locales are tags such as "en-GB" or "en_GB", usually from
 * {@code AppUtils.getTtsFirstLang / getTtsSecondLang}. An engine is created on the first
 * {@link #speak} for its language. Its text is kept until initialisation and the language check
 * finish, and is spoken only if the language is usable. Until that check has run, a language
 * counts as available, so callers try to speak; after a failed check,
 * {@link #isFirstLangAvailable} / {@link #isSecondLangAvailable} return false.
 *
 * <p>Callbacks to the {@link SpeechListener}:
 * <ul>
 * <li>{@code onInitStatus(status, code)} and then {@code onReadyState(ready, code)} after each
 * engine's check, on the main thread. {@code code} is the language part of the tag, e.g. "en".
 * {@code onReadyState(false, code)} is also sent when speak() is refused for a language already
 * found unusable.</li>
 * <li>{@code onStart(id)} just before the text is sent to the engine, on the thread that
 * triggered it.</li>
 * <li>{@code onUtteranceStart / onUtteranceDone / onUtteranceStop / onRangeStart} and on failure
 * {@code onUtteranceError(id, code)} followed by {@code onError(id)}. These come from
 * UtteranceProgressListener and are delivered on its thread, not the main thread:
 * TtsDialogFragment.onUtteranceDone sleeps for the gap between items and then checks whether the
 * user paused or stopped meanwhile, which only works off the main thread.</li>
 * </ul>
 * Utterance ids look like "en-12": the language code, "-", and a counter.
 *
 * <p>Speaking in one language stops the other, so the two never overlap. The methods may be
 * called from any thread.
 */
public class SpeechPlayer {

    private static final String TAG = "SpeechPlayer";

    public enum Language {
        FIRST_LANG, SECOND_LANG
    }

    private final Slot first;
    private final Slot second;
    /**
     * Carries engine init results and refused-speech notices to the main thread, where
     * onInitStatus and onReadyState are promised.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One counter serves both slots, so ids stay unique across languages, for example "en-1" then
     * "fr-2"; release does not reset it.
     */
    private final AtomicInteger utteranceCounter = new AtomicInteger();
    /**
     * Volatile and read once into a local before each event, so a concurrent setListener cannot
     * swap it between two callbacks of one event.
     */
    private volatile SpeechListener listener;

    public SpeechPlayer(String firstLocale, String secondLocale) {
        // Tags are parsed once here; a null or blank tag leaves locale null, and every speak in
        // that language is then refused.
        first = new Slot(firstLocale);
        second = new Slot(secondLocale);
    }

    public static SpeechPlayer create(String firstLocale, String secondLocale, SpeechListener listener) {
        SpeechPlayer player = new SpeechPlayer(firstLocale, secondLocale);
        player.setListener(listener);
        return player;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public SpeechListener getListener() {
        return listener;
    }

    /**
     * False only when the first locale is empty or its engine has reported that it cannot speak
     * the language. The context is not used; it is kept for the callers' signature.
     */
    public boolean isFirstLangAvailable(Context context) {
        return isAvailable(first);
    }

    public boolean isSecondLangAvailable(Context context) {
        return isAvailable(second);
    }

    /**
     * True while either engine is speaking, and also while a text waits for its engine to
     * initialise.
     */
    public boolean isSpeaking() {
        TextToSpeech a;
        TextToSpeech b;
        // Only the engine references are read under the lock; the isSpeaking calls run outside it,
        // so a slow engine call does not block the other methods.
        synchronized (this) {
            if (first.pendingText != null || second.pendingText != null) return true;
            a = first.initialised ? first.tts : null;
            b = second.initialised ? second.tts : null;
        }
        return isSpeaking(a) || isSpeaking(b);
    }

    /**
     * Speaks text in the given language, replacing anything this language's engine is saying
     * (QUEUE_FLUSH) and stopping the other language. The context is used only to create the
     * engine, through its application context.
     */
    public void speak(Language language, String text, Context context) {
        if (language == null || text == null) return;
        final Slot slot = language == Language.FIRST_LANG ? first : second;
        final Slot other = slot == first ? second : first;

        boolean refused = false;
        TextToSpeech target = null;
        TextToSpeech otherToStop;
        String utteranceId = null;
        synchronized (this) {
            // Dropping the other language's waiting text keeps it from being spoken after this one
            // when its engine finishes initialising.
            other.pendingText = null;
            otherToStop = other.initialised ? other.tts : null;

            // A tag that did not parse can never be spoken, so the slot is marked unusable before
            // the check below refuses it.
            if (slot.locale == null) {
                slot.ready = Boolean.FALSE;
            }
            // ready stays FALSE after a failed check until release() resets the slot, so every
            // later speak is refused and reported only through onReadyState(false, code).
            if (Boolean.FALSE.equals(slot.ready)) {
                refused = true;
            } else if (slot.tts == null) {
                if (context == null) {
                    // Without a context no engine is created, so the text is dropped and nothing
                    // is reported.
                    return;
                }
                slot.pendingText = text;
                createEngine(slot, context);
            } else if (!slot.initialised) {
                // Still initialising: only the latest text is kept.
                slot.pendingText = text;
            } else {
                target = slot.tts;
                // The id is taken under the lock, so ids follow the order in which speak calls
                // were accepted.
                utteranceId = nextUtteranceId(slot);
            }
        }

        // Stopping happens after the lock is released, so this engine call does not hold up other
        // threads waiting on the player.
        stopQuietly(otherToStop);
        if (refused) {
            final String code = slot.code;
            // Posted when called off the main thread, because onReadyState is promised on the main
            // thread.
            runOnMain(() -> {
                SpeechListener l = listener;
                if (l != null) l.onReadyState(false, code);
            });
            return;
        }
        if (target != null) {
            speakNow(target, text, utteranceId);
        }
    }

    /** Stops both languages and drops texts waiting for initialisation. */
    public void stop() {
        TextToSpeech a;
        TextToSpeech b;
        synchronized (this) {
            // With the pending texts cleared, an engine still initialising reports its status but
            // speaks nothing.
            first.pendingText = null;
            second.pendingText = null;
            a = first.initialised ? first.tts : null;
            b = second.initialised ? second.tts : null;
        }
        stopQuietly(a);
        stopQuietly(b);
        TtsState.state = TtsState.Status.STOP;
    }

    /**
     * Shuts both engines down. The player stays usable: the next speak() creates a new engine and
     * checks the language again. The listener is kept.
     */
    public void release() {
        TextToSpeech a;
        TextToSpeech b;
        synchronized (this) {
            // Because reset raises each generation, an onEngineInit already posted for an old
            // engine returns at its first check.
            a = first.reset();
            b = second.reset();
        }
        shutdownQuietly(a);
        shutdownQuietly(b);
        TtsState.state = TtsState.Status.STOP;
    }

    // ---------------------------------------------------------------------------------------

    private synchronized boolean isAvailable(Slot slot) {
        // A null ready (not yet checked) counts as available, so the first speak still goes
        // through.
        return slot.locale != null && !Boolean.FALSE.equals(slot.ready);
    }

    /** Called with the lock held. */
    private void createEngine(final Slot slot, Context context) {
        // The init callback captures this number; for example, create, release, create gives 1, 2,
        // 3, and only the engine tagged 3 is accepted.
        final int generation = ++slot.generation;
        slot.initialised = false;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // onInit may run inside the constructor (no engine installed), so it is always posted:
        // by then slot.tts holds the new engine.
        slot.tts = new TextToSpeech(appContext,
                status -> mainHandler.post(() -> onEngineInit(slot, generation, status)));
    }

    /** Runs on the main thread. */
    private void onEngineInit(Slot slot, int generation, int status) {
        TextToSpeech tts;
        synchronized (this) {
            // After release, tts is null and the generation has moved on, so a late result from an
            // old engine is dropped here.
            if (generation != slot.generation || slot.tts == null) return; // released meanwhile
            tts = slot.tts;
        }

        int result;
        boolean ready;
        // A failed init passes its status on as the result and marks the language unusable.
        if (status != TextToSpeech.SUCCESS) {
            result = status;
            ready = false;
        } else {
            // The progress listener is set before any speech, so events of the first utterance are
            // delivered.
            tts.setOnUtteranceProgressListener(progressListener);
            result = applyLanguage(tts, slot.locale);
            // LANG_AVAILABLE and better results, such as country matches, count as ready;
            // LANG_MISSING_DATA (-1) and LANG_NOT_SUPPORTED (-2) do not.
            ready = result >= TextToSpeech.LANG_AVAILABLE;
        }

        String text;
        String utteranceId = null;
        synchronized (this) {
            // Checked again because release may have run while the language check was outside the
            // lock.
            if (generation != slot.generation) return;
            slot.initialised = true;
            slot.ready = ready;
            text = slot.pendingText;
            slot.pendingText = null;
            // A text waiting for an unusable language is dropped, and the caller learns of it only
            // through onReadyState(false).
            if (ready && text != null) utteranceId = nextUtteranceId(slot);
        }
        Log.d(TAG, "init " + slot.tag + ": status " + status + ", language result " + result);

        SpeechListener l = listener;
        if (l != null) {
            l.onInitStatus(result, slot.code);
            l.onReadyState(ready, slot.code);
        }
        if (utteranceId != null) {
            speakNow(tts, text, utteranceId);
        }
    }

    private static int applyLanguage(TextToSpeech tts, Locale locale) {
        try {
            int available = tts.isLanguageAvailable(locale);
            // setLanguage is called only for a language the engine reports as available; otherwise
            // the availability result is returned unchanged.
            if (available < TextToSpeech.LANG_AVAILABLE) return available;
            return tts.setLanguage(locale);
        } catch (RuntimeException e) {
            Log.w(TAG, "language check failed for " + locale, e);
            // Any runtime failure from the engine becomes ERROR, which onEngineInit treats as not
            // ready.
            return TextToSpeech.ERROR;
        }
    }

    private void speakNow(TextToSpeech tts, String text, final String utteranceId) {
        SpeechListener l = listener;
        if (l != null) l.onStart(utteranceId);
        int result;
        try {
            result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } catch (RuntimeException e) {
            Log.w(TAG, "speak failed", e);
            result = TextToSpeech.ERROR;
        }
        if (result != TextToSpeech.SUCCESS) {
            // No progress callback will follow, so the failure is reported here.
            TtsState.state = TtsState.Status.STOP;
            // Delivered in the same order as the progress listener's two-argument onError: first
            // the error code, then onError.
            deliver(lis -> {
                lis.onUtteranceError(utteranceId, TextToSpeech.ERROR);
                lis.onError(utteranceId);
            });
        }
    }

    /**
     * One listener serves both engines; the language shows only in the id prefix, for example
     * "en-12".
     */
    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(final String utteranceId) {
            TtsState.state = TtsState.Status.PLAY;
            deliver(l -> l.onUtteranceStart(utteranceId));
        }

        @Override
        public void onDone(final String utteranceId) {
            TtsState.state = TtsState.Status.STOP;
            deliver(l -> l.onUtteranceDone(utteranceId));
        }

        // Engines that report only this form reach onError without an error code; the two-argument
        // form below reports both.
        @Override
        @SuppressWarnings("deprecation")
        public void onError(final String utteranceId) {
            TtsState.state = TtsState.Status.STOP;
            deliver(l -> l.onError(utteranceId));
        }

        @Override
        public void onError(final String utteranceId, final int errorCode) {
            TtsState.state = TtsState.Status.STOP;
            deliver(l -> {
                l.onUtteranceError(utteranceId, errorCode);
                l.onError(utteranceId);
            });
        }

        // Whether interrupted or not, every stop reaches the listener the same way, through
        // onUtteranceStop.
        @Override
        public void onStop(final String utteranceId, boolean interrupted) {
            TtsState.state = TtsState.Status.STOP;
            deliver(l -> l.onUtteranceStop(utteranceId));
        }

        @Override
        public void onRangeStart(final String utteranceId, final int start, int end, int frame) {
            deliver(l -> l.onRangeStart(utteranceId, start));
        }
    };

    private interface Callback {
        void call(SpeechListener listener);
    }

    /**
     * Runs the callback on the calling thread, so progress events reach the listener on the
     * engine's thread.
     */
    private void deliver(final Callback callback) {
        SpeechListener l = listener;
        if (l != null) callback.call(l);
    }


    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private String nextUtteranceId(Slot slot) {
        // For example, code "en" with counter 12 gives "en-12".
        return slot.code + "-" + utteranceCounter.incrementAndGet();
    }

    private static boolean isSpeaking(TextToSpeech tts) {
        if (tts == null) return false;
        try {
            return tts.isSpeaking();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void stopQuietly(TextToSpeech tts) {
        if (tts == null) return;
        try {
            tts.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop failed", e);
        }
    }

    private static void shutdownQuietly(TextToSpeech tts) {
        if (tts == null) return;
        stopQuietly(tts);
        try {
            tts.shutdown();
        } catch (RuntimeException e) {
            Log.w(TAG, "shutdown failed", e);
        }
    }

    /**
     * Parses "xx", "xx-YY" or "xx_YY" (any BCP 47 tag). Returns null for a missing or empty tag.
     */
    static Locale parseLocale(String tag) {
        if (tag == null) return null;
        // Trimming and turning underscores into hyphens makes " en_GB " into "en-GB" before
        // parsing.
        String normalized = tag.trim().replace('_', '-');
        if (normalized.isEmpty()) return null;
        Locale locale = Locale.forLanguageTag(normalized);
        if (locale.getLanguage().isEmpty()) {
            // Not a well-formed tag: fall back to language[-country].
            String[] parts = normalized.split("-");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        return locale;
    }

    /** The part before the first "-" or "_", e.g. "en" for "en-GB". Callers compare with this. */
    static String languageCode(String tag) {
        if (tag == null) return "";
        String t = tag.trim();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // For example, "pt_BR" gives "pt"; a tag with no separator is returned trimmed.
            if (c == '-' || c == '_') return t.substring(0, i);
        }
        return t;
    }

    /** One language: its locale, its engine and what is known about it. Guarded by the player. */
    private static final class Slot {
        final String tag;
        final String code;
        final Locale locale;

        TextToSpeech tts;
        /** Raised whenever the engine is replaced or released, so late onInit calls are ignored. */
        int generation;
        boolean initialised;
        /** null until the language has been checked. */
        Boolean ready;
        /** Text waiting for the engine to initialise. */
        String pendingText;

        Slot(String tag) {
            this.tag = tag;
            this.code = languageCode(tag);
            this.locale = parseLocale(tag);
        }

        /** Forgets the engine and its state and returns it for shutdown. */
        TextToSpeech reset() {
            // The old engine is handed back so release can shut it down outside the lock.
            TextToSpeech old = tts;
            tts = null;
            generation++;
            initialised = false;
            ready = null;
            pendingText = null;
            return old;
        }
    }
}
