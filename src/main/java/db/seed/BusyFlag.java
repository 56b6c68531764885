/*
 * Wraps a busy state in an AtomicBoolean that starts false and that setBusy overwrites.
 */
package db.seed;

import java.util.concurrent.atomic.AtomicBoolean;

public class BusyFlag {
    private AtomicBoolean busy;

    public BusyFlag() { this.busy = new AtomicBoolean(false); }

    public void setBusy(boolean value) { this.busy.set(value); }
}
