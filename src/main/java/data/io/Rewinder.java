/*
 * Contract for resetting data to its start for another read, with a factory per data class that
 * builds the rewinders.
 */
package data.io;

import java.io.IOException;

/**
 * Resets a data object to its start so it can be read again (Glide's DataRewinder).
 */
public interface Rewinder {
    Object rewind() throws IOException;

    void cleanup();

    /** Builds a {@link Rewinder} for data of one class. */
    interface RewinderFactory {
        Rewinder create(Object data);

        Class getDataClass();
    }
}
