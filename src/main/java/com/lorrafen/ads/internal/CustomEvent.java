/*
 * Wraps one custom event's JSON object with short keys. The n key gives the name and the s key
 * gives the status, both read as strings on every call. The p key gives the parameters, which are
 * flattened once into a string map and cached.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model that represents a custom event
 */
public final class CustomEvent extends JsonWrapper {

    /**
     * Built on the first getParams call and cached, so later changes to jsonObject are not
     * reflected.
     */
    private Map<String, String> params;

    public CustomEvent() {
        super();
    }

    /**
     * Creates an instance and sets the {@link JSONObject} representation
     */
    public CustomEvent(@Nullable JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Creates an instance and sets the {@link JSONObject} representation
     */
    public CustomEvent(@Nullable String jsonString) throws JSONException {
        super(jsonString);
    }

    /**
     * Get event name
     *
     * @return Event name
     */
    @NonNull
    public String getName() {
        // A missing key yields an empty string, never null.
        return jsonObject.optString("n", "");
    }

    /**
     * Get event status
     *
     * @return Event status
     */
    @NonNull
    public String getStatus() {
        // Example: for {"n":"open","s":"on"} this returns on, and getName returns open.
        return jsonObject.optString("s", "");
    }

    /**
     * Get event params
     *
     * @return Params map
     */
    @NonNull
    public Map<String, String> getParams() {
        // The null check, not emptiness, marks the map as built, so an event without p is parsed
        // once and then keeps its empty map.
        if (params == null) {
            params = new ArrayMap<>();
            // A missing or non-object "p" leaves the map empty rather than null.
            JSONObject paramsJson = jsonObject.optJSONObject("p");
            if (paramsJson != null) {
                Iterator<String> keys = paramsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString converts non-string values to text; for example, the number 5
                    // becomes "5".
                    String value = paramsJson.optString(key);
                    // Keys of a JSONObject are unique, so put never overwrites a value here.
                    params.put(key, value);
                }
            }
        }

        // The same mutable map is returned each time, so a caller that edits it changes what later
        // calls see.
        return params;
    }
}
