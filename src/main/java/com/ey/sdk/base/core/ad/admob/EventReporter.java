package com.ey.sdk.base.core.ad.admob;

import com.ey.sdk.base.common.log.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics. The backend is not part of this app: the log, under the tag "EventReporter", is
 * where every event and user property goes.
 */
public class EventReporter {
    public static final String TAG = "EventReporter";
    private static EventReporter instance;
    /**
     * Merged into every event. Setting a key again replaces its old value.
     */
    public final JSONObject superProperties = new JSONObject();
    public final JSONObject userProperties = new JSONObject();

    public static EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    /**
     * Sends one event; the super properties go with it, its own data wins on a shared key.
     */
    public void reportEvent(int level, String name, JSONObject data) {
        try {
            JSONObject event = new JSONObject();
            // Order matters: data is merged last, so its value wins over a super property with the
            // same key.
            merge(superProperties, event);
            merge(data, event);
            Log.d(TAG, "event level=" + level + " name=" + name + " data=" + event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSuperProperties(JSONObject properties) {
        try {
            merge(properties, superProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userSet(JSONObject properties) {
        try {
            merge(properties, userProperties);
            Log.d(TAG, "user set " + userProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userAdd(String key, int step) {
        try {
            // A missing or non-numeric value starts from 0. The sum is stored as a double.
            userProperties.put(key, userProperties.optDouble(key, 0) + step);
            Log.d(TAG, "user add " + key + "=" + userProperties.get(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shallow: only top-level keys are copied. A null source leaves the target as it is.
     */
    static void merge(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
