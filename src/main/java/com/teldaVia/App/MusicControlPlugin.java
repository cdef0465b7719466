/*
 * Capacitor plugin that keeps its loaded instance in a static field. Native code with no plugin
 * reference, such as MainActivity's observer, can then push payloads to JS listeners under
 * "music-control-event".
 */
package com.teldaVia.App;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MusicControlPlugin")
public class MusicControlPlugin extends Plugin {
    private Context context;
    static MusicControlPlugin instance;

    public static void emitEvent(JSObject payload){
        MusicControlPlugin plugin = MusicControlPlugin.instance;
        if (plugin == null) {
            // Events sent before load or after destroy are dropped silently.
            return;
        }
        plugin.notifyListeners("music-control-event", payload);
    }

    @Override
    public void load() {
        // 插件加载时保存实例
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // The field is cleared only if it still points to this instance, so a newer instance that
        // loaded first stays registered.
        if (instance == this) {
            instance = null;
        }
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        context = getContext();
    }
}
