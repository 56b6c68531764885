/*
 * Gives one executor for main-thread work and one for background work.
 */
package executor;

import java.util.concurrent.Executor;

import concurrency.BackgroundExecutor;

public interface AppExecutors {

    Executor getMainThreadExecutor();

    BackgroundExecutor getBackgroundExecutor();

    void executeOnBackground(Runnable runnable);
}
