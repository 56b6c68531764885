/*
 * Wraps NotificationChannel construction in a helper that cannot be instantiated; callers must
 * check that Build.VERSION.SDK_INT is at least O before calling createChannel.
 */
package compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Builds notification channels (Android O and later).
 */
public final class ChannelFactory {

    private ChannelFactory() {
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
