/*
 * A process-wide singleton. onCreate publishes this instance and builds the one LiveDataEvent that
 * the whole app shares. Until onCreate has run, getInstance returns null.
 */
package com.teldaVia.App;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication instance;
    private LiveDataEvent liveDataEvent;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before LiveDataEvent is built, so getInstance never returns
        // null from this point on.
        instance = this;
        liveDataEvent = new LiveDataEvent();
    }

    public LiveDataEvent getLiveDataEvent() {
        return liveDataEvent;
    }
}
