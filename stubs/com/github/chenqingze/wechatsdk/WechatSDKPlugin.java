/*
 * Stand-in for the WeChat SDK Capacitor plugin, which is not part of this repository. The
 * WeChat sign-in and payment service is not rebuilt here: this plugin registers under its
 * name so that MainActivity starts, and offers no methods.
 */
package com.github.chenqingze.wechatsdk;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor finds a plugin by this name, so web code calling WechatSDK reaches this class instead
 * of the real plugin.
 */
@CapacitorPlugin(name = "WechatSDK")
public class WechatSDKPlugin extends Plugin {
}
