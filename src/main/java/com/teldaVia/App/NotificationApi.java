/*
 * Thin static wrappers around Android calls that exist only on newer API levels: channel creation,
 * flagged receiver registration, activity display lookup and typed foreground start. Callers check
 * the SDK version before calling, so the newer calls are kept in one class.
 */
package com.teldaVia.App;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;

final class NotificationApi {
    private NotificationApi() {
    }

    static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * exportedFlag is one of the Context receiver flags; NotificationService passes
     * RECEIVER_NOT_EXPORTED on Android 13 and later.
     */
    static Intent registerReceiver(NotificationService service, BroadcastReceiver receiver, IntentFilter intentFilter,
                                   int exportedFlag) {
        return service.registerReceiver(receiver, intentFilter, exportedFlag);
    }

    static Display getDisplay(AppCompatActivity activity) {
        return activity.getDisplay();
    }

    static void startForegroundWithType(NotificationService service, int notificationId,
                                        Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
