/*
 * Single-method contract: reset() returns an implementer's measurements to their initial state.
 */
package app.download;

/**
 * Something whose measured state can be cleared.
 */
public interface ResettableTracker {
    void reset();
}
