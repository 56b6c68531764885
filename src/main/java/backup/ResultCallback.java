/*
 * Callback contract for backup and restore steps. Only onResult must be implemented; onStarted and
 * onFinished default to doing nothing, and status takes one of the constants below.
 */
package backup;

/**
 * Result of a backup or restore step. onStarted runs on the main thread before the work starts;
 * onResult runs on the main thread when it ends, with one of the status codes below.
 */
public interface ResultCallback {
    int SUCCESS = 0;
    int FAILURE = 1;
    int NOT_FOUND = 2;
    int NO_NETWORK = 3;

    default void onStarted() {
    }

    void onResult(boolean result, int status);

    /** Runs after a cloud upload has also stored its metadata. */
    default void onFinished() {
    }
}
