package com.teldaVia.App;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's and the page's part under Robolectric: starts MainActivity as the launcher does,
 * posts calls through Capacitor's androidBridge handler as the page does, and reads each
 * window.Capacitor.fromNative message that comes back.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowWebView webView;
    private int nextId;

    Page() {
        // A device has a WebView package installed; Robolectric has none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Posts one call and returns the messages that reach the page until the app is idle. */
    List<JSONObject> call(String pluginAndMethod, String options) throws Exception {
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

    /** Registers the page's listener for MusicControlPlugin's events. */
    void listen() throws Exception {
        call("MusicControlPlugin.addListener", "{\"eventName\":\"music-control-event\"}");
    }

    /** Lets the plugin thread finish, then runs the main looper task by task. */
    List<JSONObject> drain() throws Exception {
        CountDownLatch pluginsDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginsDone::countDown);
        pluginsDone.await(10, TimeUnit.SECONDS);
        List<JSONObject> messages = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = webView.getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            String js = webView.getLastEvaluatedJavascript();
            if (js != last && js != null && js.startsWith("window.Capacitor.fromNative(")) {
                messages.add(new JSONObject(js.substring(28, js.length() - 1)));
            }
            last = js;
        }
        return messages;
    }

    /** Starts, as Android does, the service that the app asked to start. */
    static ServiceController<NotificationService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }
}
