/*
 * Holds one process-wide status value with a PLAY check; the class is never instantiated.
 */
package app.tts;

/**
 * Process-wide speech state. Screens reset it to {@link Status#STOP} when they create a player.
 * {@link SpeechPlayer} sets PLAY when an utterance starts and STOP when it ends, fails or is
 * stopped.
 */
public final class TtsState {

    public enum Status {
        STOP, PLAY, PAUSE
    }

    /**
     * Volatile, so a write from a speech thread is seen by readers on other threads.
     */
    public static volatile Status state = Status.STOP;

    private TtsState() {
    }

    public static boolean isPlaying() {
        return state == Status.PLAY;
    }
}
