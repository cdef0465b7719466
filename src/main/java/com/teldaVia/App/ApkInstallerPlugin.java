/*
 * Gives the Capacitor JS layer an installApk call that opens an APK file in the system package
 * installer. The call turns the file path into a content URI through the app's FileProvider and
 * sends it in an ACTION_VIEW intent. It resolves as soon as the intent starts, not when
 * installation finishes, and it rejects when the path is missing or any step throws.
 */
package com.teldaVia.App;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    private Context context;
    @Override
    public void load() {
        // 插件加载时执行
        super.load();
    }

    /**
     * 安装APK的方法
     * @param call 从JavaScript传递来的PluginCall对象
     */
    @PluginMethod
    public void installApk(PluginCall call) {

        context = getContext();
        // 从调用中获取APK的路径
        String apkPath = call.getString("apkPath");

        // 检查路径是否有效
        if (apkPath == null) {
            call.reject("APK路径未提供");
            return;
        }

        // getUriForFile throws when the file lies outside the paths set up for the
        // "<package>.fileprovider" authority; the catch below turns that into a rejected call.
        try {
            // 通过FileProvider创建文件URI
            Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    new File(apkPath)
            );

            // 创建安装Intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The installer runs in another app, so without this read grant it could not open a
            // content URI served by this app's provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);

            // 返回成功结果
            JSObject ret = new JSObject();
            ret.put("success", true);
            // Success means only that the installer screen was launched; the user may still cancel
            // it.
            call.resolve(ret);
        } catch (Exception e) {
            // 返回错误信息
            call.reject("安装APK出错", e);
        }
    }
}
