package com.ey.sdk.base.model;

import org.json.JSONObject;

/**
 * The SDK settings, read from the settings file in the assets. A value that is a JSON object or
 * array is given back as its JSON text.
 */
public class EasyParams {
    private final JSONObject values;

    public EasyParams(JSONObject values) {
        this.values = values;
    }

    /**
     * Tells a missing key apart from one stored as "" or false, which the getters also return when
     * the key is absent.
     */
    public boolean contains(String key) {
        return values.has(key);
    }

    public String getString(String key) {
        return values.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return values.optBoolean(key, false);
    }
}
