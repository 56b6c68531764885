/*
 * Forwards every Runnable unchanged to the wrapped Executor, so threading, ordering and rejection
 * all follow that executor.
 */
package concurrency;

import java.util.concurrent.Executor;

/**
 * Runs work on the executor it wraps.
 */
public class BackgroundExecutor implements Executor {
    private final Executor executor;

    public BackgroundExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
