/*
 * Lets the JS layer check whether the app is exempt from Android battery optimization and send the
 * user to the screens that change it. Each request method checks for an Activity and then posts
 * the intent launch to the main thread through one shared Handler. When the main intent throws,
 * the method falls back to the app details screen. isIgnoringOptimizations is the single exemption
 * check, and it treats devices below API 23 as always exempt.
 */
package com.teldaVia.App;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 电池优化白名单 Capacitor 插件
 *
 * 本插件让 JS 层能够：
 * 1. 检查当前是否已在白名单
 * 2. 引导用户开启白名单（打开系统弹窗 / 打开设置页）
 */
@CapacitorPlugin(name = "BatteryOptimization")
public class BatteryOptimizationPlugin extends Plugin {

    /**
     * Shared main-looper Handler, so every startActivity runs on the main thread whichever thread
     * called the plugin method.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 检查当前 App 是否已在电池优化白名单中。
     * 返回 { enabled: boolean } — enabled 表示"电池优化是否生效"（true=未白名单）
     */
    @PluginMethod
    public void isBatteryOptimizationEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        // The flag is inverted: enabled is true when the app is not exempt. On devices below API
        // 23 it is always false, because isIgnoringOptimizations returns true there.
        ret.put("enabled", !isIgnoringOptimizations());
        call.resolve(ret);
    }

    /**
     * 尝试用系统弹窗请求加入电池优化白名单。
     * 如果弹窗失败，自动回退打开应用详情页。
     */
    @PluginMethod
    public void requestIgnoreBatteryOptimization(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }

        // 如果已经在白名单，直接返回成功
        if (isIgnoringOptimizations()) {
            // Already exempt: resolves with no payload and shows no dialog.
            call.resolve();
            return;
        }

        mainHandler.post(() -> {
            try {
                // Below API 23 no intent is launched at all, yet the call still resolves.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    getActivity().startActivity(intent);
                }
                // Resolves once the dialog is launched, not with the user's choice, so JS must
                // call isBatteryOptimizationEnabled again to learn the outcome.
                call.resolve();
            } catch (Exception e) {
                // 弹窗打开失败时回退到应用详情页。
                if (openAppDetailsInternal()) {
                    call.resolve();
                } else {
                    // The message carries the exception from the first intent, not the reason the
                    // fallback failed.
                    call.reject("无法打开电池优化申请页: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 打开系统电池优化设置页面（用户可在列表里手动找到本 App 并设置为"不限制"）
     */
    @PluginMethod
    public void openBatteryOptimizationSettings(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }

        mainHandler.post(() -> {
            try {
                // Opens the system-wide list rather than a per-app dialog, and unlike
                // requestIgnoreBatteryOptimization it has no API-level guard.
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                if (openAppDetailsInternal()) {
                    call.resolve();
                } else {
                    call.reject("无法打开耗电管理设置: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 打开应用详情页。
     */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // There is no Activity check up front here; openAppDetailsInternal makes it on the main
        // thread, and a false result rejects the call.
        mainHandler.post(() -> {
            if (openAppDetailsInternal()) {
                call.resolve();
            } else {
                call.reject("无法打开应用设置");
            }
        });
    }

    /**
     * Returns false instead of throwing so callers can choose between resolve and reject; it is
     * the fallback for two methods and the main path for openAppSettings.
     */
    private boolean openAppDetailsInternal() {
        if (getActivity() == null) return false;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds the URI "package:<name>" with the package as the scheme-specific part, which
            // the details screen uses to pick this app.
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            getActivity().startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isIgnoringOptimizations() {
        // Before API 23 there is no battery-optimization whitelist, so the app counts as already
        // exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        String pkg = getContext().getPackageName();
        // A missing PowerManager is reported as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(pkg);
    }
}
