/*
 * Tests of the BatteryOptimization plugin, driven through the page bridge. Robolectric's shadow
 * PowerManager answers the exemption query, and each screen the plugin opens is read back as the
 * next started activity.
 */
package com.teldaVia.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationTest {

    @Test
    public void requestFollowsThePowerManager() throws Exception {
        Page page = new Page();
        // The shadow lets the test change the exemption between calls without any user action.
        ShadowPowerManager power = shadowOf(page.activity.getSystemService(PowerManager.class));

        assertTrue(page.call("BatteryOptimization.requestIgnoreBatteryOptimization", "{}").get(0).getBoolean("success"));
        Intent request = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request carries the app's own package as a package: URI, which is how that settings
        // action knows which app to exempt.
        assertEquals("package:com.teldaVia.App", request.getDataString());

        // Once the app is exempt, the check reports enabled false. A second request still resolves
        // but opens no screen, so getNextStartedActivity gives null.
        power.setIgnoringBatteryOptimizations("com.teldaVia.App", true);
        assertFalse(page.call("BatteryOptimization.isBatteryOptimizationEnabled", "{}").get(0)
                .getJSONObject("data").getBoolean("enabled"));
        assertTrue(page.call("BatteryOptimization.requestIgnoreBatteryOptimization", "{}").get(0).getBoolean("success"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void settingsPagesOpen() throws Exception {
        Page page = new Page();
        // The replies to these calls are not checked; only the action of the started intent is.
        page.call("BatteryOptimization.openBatteryOptimizationSettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(page.activity).getNextStartedActivity().getAction());
        page.call("BatteryOptimization.openAppSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page.activity).getNextStartedActivity().getAction());
    }
}
