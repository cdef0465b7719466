/*
 * Robolectric tests of ApkInstaller.installApk, sent through the same bridge message the page
 * posts. A file under the app's files directory resolves and starts an install intent. A call with
 * no path, or with a path the file provider does not serve, rejects with a distinct message for
 * each case.
 */
package com.teldaVia.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {

    @Test
    public void installApkStartsTheInstallerForAFileOfTheProvider() throws Exception {
        Page page = new Page();
        // The file lies under getFilesDir, which the fileprovider authority checked below serves.
        // createNewFile must return true, so the file is newly made, and an empty file is enough
        // for these checks.
        File apk = new File(page.activity.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());

        JSONObject reply = page.call("ApkInstaller.installApk",
                new JSONObject().put("apkPath", apk.getPath()).toString()).get(0);
        assertTrue(reply.getJSONObject("data").getBoolean("success"));
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer is given a content URI rather than a file path, together with read
        // permission on it. Both are asserted here.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.teldaVia.App.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkRejectsAMissingPathOrOneOutsideTheProvider() throws Exception {
        Page page = new Page();
        JSONObject noPath = page.call("ApkInstaller.installApk", "{}").get(0);
        assertFalse(noPath.getBoolean("success"));
        assertEquals("APK路径未提供", noPath.getJSONObject("error").getString("message"));

        // This path is supplied but lies outside the provider's roots. It gets a different message
        // from the empty options above, so the two failure cases stay distinguishable.
        JSONObject outside = page.call("ApkInstaller.installApk", "{\"apkPath\":\"/data/other/app.apk\"}").get(0);
        assertFalse(outside.getBoolean("success"));
        assertEquals("安装APK出错", outside.getJSONObject("error").getString("message"));
    }
}
