/*
 * Android version of AppExecutors. Background work goes to a BackgroundExecutor that wraps the
 * executor passed to the constructor, and main-thread work is posted to a Handler on the main
 * Looper.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import concurrency.BackgroundExecutor;

public class DefaultAppExecutors implements AppExecutors {

    private final BackgroundExecutor backgroundExecutor;

    private final Executor mainThreadExecutor;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DefaultAppExecutors(Executor backgroundExecutor) {
        this.backgroundExecutor = new BackgroundExecutor(backgroundExecutor);
        // Posts each runnable to the main looper's queue, so it runs later even when called from
        // the main thread.
        this.mainThreadExecutor = new Executor() {
            @Override
            public void execute(Runnable r) {
                postToMainThread(r);
            }
        };
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public BackgroundExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    @Override
    public void executeOnBackground(Runnable command) {
        backgroundExecutor.execute(command);
    }


    public void postToMainThread(Runnable command) {
        mainHandler.post(command);
    }
}
