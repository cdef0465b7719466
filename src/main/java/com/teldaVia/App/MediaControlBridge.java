/*
 * Sends media commands from the media session and the notification through one emit path. Each
 * command is tagged with its source and filtered by a shared deduplicator. It is then posted as an
 * {emitEvent, position} payload on sendH5StatusEvent, which MainActivity forwards to JS.
 */
package com.teldaVia.App;

import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;

/**
 * This small bridge keeps a single emission point for the Capacitor JS layer.
 */
final class MediaControlBridge {
    private static final String TAG = "MediaControlBridge";
    private static final MediaCommandDeduplicator commands = new MediaCommandDeduplicator();

    private MediaControlBridge() {
    }

    static void emitFromMediaSession(String event) {
        emit(event, null, "session");
    }

    static void seekFromMediaSession(long positionMs) {
        // Clamps negative positions to zero and converts milliseconds to seconds, so 12500 ms
        // becomes 12.5.
        emit("seek", Math.max(0L, positionMs) / 1000d, "session");
    }

    static void emitFromNotification(String event) {
        emit(event, null, "notification");
    }

    private static void emit(String event, Double positionSeconds, String source) {
        if (event == null || event.isEmpty()) return;
        // elapsedRealtime is monotonic, so changes to the wall clock do not stretch or shrink the
        // 400 ms window.
        if (!commands.shouldEmit(event, positionSeconds, source, SystemClock.elapsedRealtime())) {
            Log.d(TAG, "drop duplicate media event: " + event);
            return;
        }

        MyApplication application = MyApplication.getInstance();
        if (application == null || application.getLiveDataEvent() == null) {
            Log.w(TAG, "skip emit, application not ready: " + event);
            return;
        }

        Log.i(TAG, "emit media-session event: " + event);
        JSObject payload = new JSObject();
        payload.put("emitEvent", event);
        if (positionSeconds != null) {
            payload.put("position", positionSeconds);
        }
        // LiveData.setValue has to run on the main thread, so emit must be called from it.
        application.getLiveDataEvent().sendH5StatusEvent.setValue(payload);
    }
}
