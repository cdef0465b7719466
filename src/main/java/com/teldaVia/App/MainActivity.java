/*
 * Hosts the Capacitor bridge, registers the app's plugins and exposes a JavaScript interface on
 * the WebView. It listens on the shared sendH5StatusEvent LiveData and forwards each non-null
 * payload to JS listeners through MusicControlPlugin. The observer is attached with observeForever
 * for the Activity's whole life and detached in onDestroy.
 */
package com.teldaVia.App;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Observer;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.github.chenqingze.wechatsdk.WechatSDKPlugin;

public class MainActivity extends BridgeActivity {
    private WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Plugins are registered before super.onCreate, because that call builds the bridge and
        // loads the plugins registered so far.
        registerPlugin(NotificationController.class);

        registerPlugin(MusicControlPlugin.class);

        registerPlugin(WechatSDKPlugin.class);

        registerPlugin(ApkInstallerPlugin.class);

        registerPlugin(BatteryOptimizationPlugin.class);
        super.onCreate(savedInstanceState);

        webView = this.bridge.getWebView();
        if (webView != null) {
            // 确保启用了JavaScript
            webView.getSettings().setJavaScriptEnabled(true);

            // 将Java对象注入到JavaScript上下文中
            webView.addJavascriptInterface(new WebAppInterface(), "Android");
        }

        // observeForever ignores lifecycle, so the removeObserver in onDestroy is needed or this
        // Activity stays referenced after destruction.
        MyApplication.getInstance().getLiveDataEvent().sendH5StatusEvent.observeForever(mObserver);

    }

    private final Observer<JSObject> mObserver = new Observer<JSObject>() {
        @Override
        public void onChanged(JSObject jsObject) {
            if(jsObject == null) return;
            Log.e("MainActivity","onChanged: " + jsObject);
            if (webView == null) {
                return;
            }
            MusicControlPlugin.emitEvent(jsObject);
            // Resetting to null consumes the payload so the same command is not delivered again;
            // the null check at the top skips the notification this reset causes.
            MyApplication.getInstance().getLiveDataEvent().sendH5StatusEvent.setValue(null);
        }
    };

    @Override
    public void onDestroy(){
        super.onDestroy();
        MyApplication.getInstance().getLiveDataEvent().sendH5StatusEvent.removeObserver(mObserver);
    }

}
