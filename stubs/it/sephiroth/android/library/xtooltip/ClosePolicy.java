/*
 * Stand-in for it.sephiroth.android.library.xtooltip.ClosePolicy (xtooltip 1.1.x, not served by
 * Maven Central). Only the members the app calls.
 */
package it.sephiroth.android.library.xtooltip;

public final class ClosePolicy {

    /** A touch anywhere closes the tooltip and is consumed. */
    public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy(true, true);
    public static final ClosePolicy TOUCH_ANYWHERE_NO_CONSUME = new ClosePolicy(true, false);

    private final boolean anywhere;
    private final boolean consume;

    public ClosePolicy(boolean anywhere, boolean consume) {
        this.anywhere = anywhere;
        this.consume = consume;
    }

    public boolean anywhere() {
        return anywhere;
    }

    public boolean consume() {
        return consume;
    }
}
