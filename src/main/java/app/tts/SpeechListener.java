package app.tts;

/**
 * Receives speech events from {@link SpeechPlayer} (two fixed languages) and from
 * {@link SpeechManager} / {@link SpeechEngine} (one engine per locale).
 *
 * <p>Every method is a no-op by default, so an implementer overrides only what it needs.
 *
 * <p>Threads: the utterance callbacks ({@link #onUtteranceStart}, {@link #onUtteranceDone},
 * {@link #onError}, {@link #onUtteranceError}, {@link #onUtteranceStop}, {@link #onRangeStart})
 * may arrive on a text-to-speech binder thread, not the main thread. Post UI work to the main
 * thread. {@link #onInitStatus} and {@link #onReadyState} come from SpeechPlayer on the main
 * thread.
 */
public interface SpeechListener {

    /**
     * Speech is about to be requested for a text. This comes before the engine starts speaking.
     * SpeechPlayer passes the utterance id. SpeechEngine passes "".
     */
    default void onStart(String utteranceId) {
    }

    /** The engine started speaking this utterance. */
    default void onUtteranceStart(String utteranceId) {
    }

    /** The utterance finished normally. */
    default void onUtteranceDone(String utteranceId) {
    }

    /** The utterance failed. No error code is known. */
    default void onError(String utteranceId) {
    }

    /**
     * The utterance failed with a TextToSpeech error code
     * ({@code TextToSpeech.ERROR_SYNTHESIS}, {@code ERROR_NOT_INSTALLED_YET}...).
     */
    default void onUtteranceError(String utteranceId, int errorCode) {
    }

    /** The utterance was stopped or flushed before it finished (API 23+). */
    default void onUtteranceStop(String utteranceId) {
    }

    /** The engine is about to speak the text starting at {@code start} (API 26+). */
    default void onRangeStart(String utteranceId, int start) {
    }

    /**
     * Reports the result of engine initialisation and the language check.
     *
     * @param status   {@code TextToSpeech.ERROR} (-1) when the engine failed to start. Otherwise
     *                 a language result: {@code LANG_NOT_SUPPORTED} (-2),
     *                 {@code LANG_MISSING_DATA} (-1), or {@code LANG_AVAILABLE} or higher.
     * @param language the language code, which is the part of the locale before the first "-" or
     *                 "_" (for example "en" for "en-GB"). SpeechEngine passes its full locale
     *                 string.
     */
    default void onInitStatus(int status, String language) {
    }

    /**
     * Tells whether a language can be spoken. {@code false} also comes when speech is refused
     * because the language was already found unusable.
     */
    default void onReadyState(boolean ready, String language) {
    }
}
