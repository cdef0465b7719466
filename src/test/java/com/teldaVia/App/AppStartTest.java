/*
 * Checks start-up as the launcher does it. Building a Page runs MainActivity's setup. After that,
 * the shared LiveDataEvent exists, each listed plugin is registered on the bridge, JavaScript is
 * on, and the Android interface is a WebAppInterface.
 */
package com.teldaVia.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithItsPluginsAndAnswersThePage() throws Exception {
        Page page = new Page();

        assertNotNull(MyApplication.getInstance().getLiveDataEvent());
        for (String plugin : new String[] {"NotificationController", "MusicControlPlugin", "WechatSDK",
                "ApkInstaller", "BatteryOptimization"}) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        assertTrue(page.activity.getBridge().getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(page.webView.getJavascriptInterface("Android") instanceof WebAppInterface);
        // Something already observes sendH5StatusEvent at start, so a status posted there has a
        // receiver before the page has called anything.
        assertTrue(MyApplication.getInstance().getLiveDataEvent().sendH5StatusEvent.hasObservers());

        List<JSONObject> replies = page.call("BatteryOptimization.isBatteryOptimizationEnabled", "{}");
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).getBoolean("success"));
        // The shadow PowerManager starts with the app not ignoring optimizations, and the plugin
        // reports that as enabled true.
        assertTrue(replies.get(0).getJSONObject("data").getBoolean("enabled"));
    }
}
