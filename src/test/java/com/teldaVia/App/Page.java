/*
 * Every test uses one Page, which holds the activity, the WebView shadow, the fake session service
 * and the running service; each helper works on that shared state. Calls go in through call, which
 * numbers and posts them. drain then steps through the plugin thread, the main looper and any
 * pending service starts and stops until nothing is left, collecting what the page was sent.
 * notification and session are static because they read from the app-wide NotificationManager
 * rather than from a Page.
 */
package com.teldaVia.App;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's and the page's part under Robolectric: starts MainActivity as the launcher does,
 * posts calls through Capacitor's androidBridge handler as the page does, reads each
 * window.Capacitor.fromNative message that comes back, and starts the services that the app
 * asks for as Android does.
 */
final class Page {
    /**
     * Must equal the id the service passes to startForeground, because notification() looks the
     * notification up by it.
     */
    static final int NOTIFICATION_ID = 293;

    final MainActivity activity;
    final ShadowWebView webView;
    /**
     * Made before the activity, so the app's session is created against it from the start.
     */
    final SystemMediaSessions sessions = new SystemMediaSessions();
    /**
     * Null until the app first starts NotificationService. drain sets it back to null when it
     * destroys the service, so the next start builds a new one.
     */
    ServiceController<NotificationService> service;
    /**
     * One counter serves both callbackIds and onStartCommand startIds, so each is unique within
     * this Page.
     */
    private int nextId;

    Page() {
        // A device has a WebView package installed; Robolectric has none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Robolectric's media session service drops every call; this one plays the system's part.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class),
                "mService", sessions);
        // Each test is a new app process on a device: the last test's command is forgotten.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(MediaControlBridge.class, "commands"),
                "lastEvent", null);
        // setup runs the activity through its start-up lifecycle, so the bridge and its WebView
        // exist by the time the shadow is taken.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /**
     * Posts one call, e.g. call("NotificationController.play", "{...}"), and returns the messages
     * that reach the page until the app is idle.
     */
    List<JSONObject> call(String pluginAndMethod, String options) throws Exception {
        // The part before the dot is the pluginId and the part after it is the methodName. A name
        // without a dot throws on names[1].
        String[] names = pluginAndMethod.split("\\.");
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", String.valueOf(++nextId))
                .put("pluginId", names[0])
                .put("methodName", names[1])
                .put("options", new JSONObject(options));
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return drain();
    }

    /** Registers the page's listener for MusicControlPlugin's events, as the page does. */
    void listen() throws Exception {
        call("MusicControlPlugin.addListener", "{\"eventName\":\"music-control-event\"}");
    }

    /**
     * Lets the plugin thread finish, runs the main looper task by task, and starts or stops the
     * service as the app or the system asked meanwhile, as Android does.
     */
    List<JSONObject> drain() throws Exception {
        // A no-op is queued on the bridge's executor and the test waits for it, so plugin work
        // queued before it has run. If 10 seconds pass, the wait gives up and draining goes on
        // anyway.
        CountDownLatch pluginsDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginsDone::countDown);
        pluginsDone.await(10, TimeUnit.SECONDS);
        List<JSONObject> messages = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Starting from the last script already seen keeps a message from an earlier drain from
        // being counted again.
        String last = webView.getLastEvaluatedJavascript();
        while (true) {
            String js = webView.getLastEvaluatedJavascript();
            // The shadow keeps only the last evaluated script, compared here by reference. The
            // loop looks after every single task so that no script is overwritten before it is
            // read.
            if (js != last && js != null && js.startsWith("window.Capacitor.fromNative(")) {
                // 28 is the length of window.Capacitor.fromNative( plus its opening parenthesis.
                // Dropping that prefix and the final character leaves the JSON message.
                messages.add(new JSONObject(js.substring(28, js.length() - 1)));
            }
            last = js;
            // Tasks run one at a time so that each script is read before the next task can replace
            // it.
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            // The stop request is taken from the queue even when no service exists.
            boolean stopped = application.getNextStoppedService() != null;
            // Either a stopService request or the service's own stopSelf ends it. destroy runs
            // onDestroy, and the loop goes round again because destroying can post more work.
            if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
                continue;
            }
            // Starts are taken in order. The first one builds and creates the service, and every
            // start then gets onStartCommand on that one instance, as Android delivers repeated
            // starts.
            Intent start = application.getNextStartedService();
            if (start == null) {
                // Returns only when the looper is idle and no service start or stop is pending.
                return messages;
            }
            if (service == null) {
                service = Robolectric.buildService(NotificationService.class, start).create();
            }
            service.get().onStartCommand(start, 0, ++nextId);
        }
    }

    /** The emitEvent of each event that the page's listener got among the messages. */
    static List<String> emitted(List<JSONObject> messages) throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject message : messages) {
            // Listener events come back tagged with the addListener method name; replies to other
            // calls are skipped.
            if ("addListener".equals(message.getString("methodName"))) {
                events.add(message.getJSONObject("data").getString("emitEvent"));
            }
        }
        return events;
    }

    /** The media notification as the shade shows it. */
    static Notification notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Returns null when no notification with that id is shown, for example after stop.
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    /** A controller on the notification's media session, as a lock screen or headset holds one. */
    static MediaControllerCompat session() {
        // Requires a shown notification, because notification() returning null makes this line
        // throw.
        MediaSession.Token token = notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        // Wrapping the platform token lets the compat controller send through the controller that
        // SystemMediaSessions hands out.
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), MediaSessionCompat.Token.fromToken(token));
    }
}
