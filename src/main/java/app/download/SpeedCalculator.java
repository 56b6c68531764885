/*
 * Measures download speed in bytes per millisecond from SystemClock uptime. onStart records a
 * baseline, and onEnd turns it into an average over the whole run. onSample gives a running rate
 * between samples spaced at least minIntervalMs apart, and reset clears the speed and the sample
 * timer.
 */
package app.download;

import android.os.SystemClock;

public class SpeedCalculator implements SpeedSampler, ResettableTracker {
    private int speed;
    private int minIntervalMs = 1000;
    private long startTime;
    private long lastSampleTime;
    private long lastBytes;
    private long startBytes;

    @Override
    public void setMinInterval(int minInterval) {
        this.minIntervalMs = minInterval;
    }

    @Override
    public void onStart(long totalBytes) {
        this.startTime = SystemClock.uptimeMillis();
        this.startBytes = totalBytes;
    }

    @Override
    public void onEnd(long totalBytes) {
        // Calling onEnd without a prior onStart leaves speed unchanged, because startTime is still
        // zero.
        if (this.startTime <= 0L) {
            return;
        }
        long deltaBytes = totalBytes - this.startBytes;
        // Clearing the sample time means the next onSample only records a fresh baseline.
        this.lastSampleTime = 0L;
        long deltaTime = SystemClock.uptimeMillis() - this.startTime;
        if (deltaTime <= 0L) {
            // With zero elapsed time the raw byte delta is used, which avoids dividing by zero.
            this.speed = (int) deltaBytes;
        } else {
            this.speed = (int) (deltaBytes / deltaTime);
        }

    }

    @Override
    public void onSample(long totalBytes) {
        // A minimum interval of zero or less turns sampling off entirely.
        if (this.minIntervalMs <= 0) {
            return;
        }
        boolean shouldUpdate = true;
        if (this.lastSampleTime != 0L) {
            long elapsedTime = SystemClock.uptimeMillis() - this.lastSampleTime;
            // A sample is skipped if it comes too soon, unless speed is still 0 and time has moved
            // on. With the default 1000 ms, a sample after 400 ms is skipped once speed is
            // nonzero; with speed 0, 50,000 bytes over 400 ms gives 125.
            if (elapsedTime < this.minIntervalMs && (this.speed != 0 || elapsedTime <= 0L)) {
                shouldUpdate = false;
            } else {
                this.speed = (int) ((totalBytes - this.lastBytes) / elapsedTime);
                // Clamped so that a byte count lower than the previous sample never yields a
                // negative speed.
                this.speed = Math.max(0, this.speed);
            }
        }

        if (shouldUpdate) {
            this.lastBytes = totalBytes;
            this.lastSampleTime = SystemClock.uptimeMillis();
        }

    }

    @Override
    public void reset() {
        this.speed = 0;
        this.lastSampleTime = 0L;
    }
}
