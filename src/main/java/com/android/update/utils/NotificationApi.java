/*
 * Wraps the Android notification constructors that need a channel id, so callers on API 26 and up
 * can build a channel and a matching builder.
 */
package com.android.update.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApi {
    private NotificationApi() {
    }

    public static Notification.Builder newBuilder(Context c, String channelId) {
        return new Notification.Builder(c, channelId);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
