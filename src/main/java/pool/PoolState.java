/*
 * Flags whether a pooled object was released; volatile, so a release made on one thread is seen by
 * checks on another.
 */
package pool;

/**
 * Whether a pooled object has been released to its pool (Glide's StateVerifier).
 */
public final class PoolState {
    private volatile boolean isReleased;

    public void throwIfRecycled() {
        if (isReleased) {
            throw new IllegalStateException("Already released");
        }
    }

    public void setRecycled(boolean isRecycled) {
        this.isReleased = isRecycled;
    }
}
