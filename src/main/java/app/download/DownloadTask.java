/*
 * Declares the contract for one download: setters for filename, header, callback, retry count and
 * progress interval return the task so calls can be chained, while getters expose id, url, path,
 * status, byte counts, speed and done, cancelled or retrying state. Nested interfaces add begin,
 * progress and end listener hooks, a running wrapper that refers back to its origin task, and an
 * id source.
 */
package app.download;

import com.liulishuo.filedownloader.model.ConnectionModel;

public interface DownloadTask {
    boolean isRetrying();

    DownloadTask setTargetFilename(String filename);

    String getTargetFilename();

    DownloadTask setHeader(String key, boolean value);

    DownloadCallback getCallback();

    boolean isCancelled();

    DownloadTask setCallback(DownloadCallback callback);

    Throwable getError();

    boolean isDone();

    DownloadTask setRetryCount(int retryCount);

    int getRetryCount();

    IdProvider getStatusProvider();

    int getId();

    String getPath();

    byte getStatus();

    Object getTag();

    String getUrl();

    int getTotalBytesInt();

    int getSoFarCount();

    int getSpeedSamples();

    DownloadTask setProgressInterval(int interval);

    String getDirectory();

    boolean pause();

    long getSoFarBytes();

    long getTotalLength();

    int start();

    boolean isLarge();

    int getPriority();

    boolean isAttached();

    boolean isFinished();

    int getSpeed();

    interface DownloadListener {
        void onBegin();

        void onProgress();

        void onEnd();
    }

    /**
     * Wraps a task while it runs; getOrigin returns the wrapped DownloadTask, and hasId and getKey
     * let callers match it by number.
     */
    interface RunningTask {
        void markAdded();

        ConnectionModel getConnectionModel();

        void free();

        boolean isAdded();

        boolean isOver();

        void runTask();

        int getKey();

        DownloadTask getOrigin();

        boolean hasId(int id);

        Object getLock();

        void resetKey();

        boolean hasFinishListener();
    }

    interface IdProvider {
        int getUnitId();
    }
}
