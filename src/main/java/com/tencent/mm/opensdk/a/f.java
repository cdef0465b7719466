/*
 * Holds a single JSONObject reference. b returns that same object, so changes made through it show
 * up in the event.
 */
package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

/**
 * One report event; b() gives its JSON.
 */
public class f {
    private final JSONObject json;

    public f(JSONObject json) {
        this.json = json;
    }

    public JSONObject b() {
        return json;
    }
}
