/*
 * Receives the running byte total at start, at each sample and at end, plus a minimum sampling
 * interval.
 */
package app.download;

/**
 * Measures download speed from byte counts (FileDownloader's IDownloadSpeed.Monitor).
 */
public interface SpeedSampler {
    void setMinInterval(int minInterval);

    void onStart(long totalBytes);

    void onSample(long totalBytes);

    void onEnd(long totalBytes);
}
