/*
 * Wraps one A/B group's JSON object: name and group are read as strings on each call, while the
 * custom_events array is turned into CustomEvent wrappers once and then served from the cache.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an A/B group read from JSON data.
 */

public class AbGroup extends JsonWrapper {

    /**
     * Null until the first getCustomEvents call. After that it caches the parsed list.
     */
    private List<CustomEvent> customEvents;

    public AbGroup() {
        super();
    }

    public AbGroup(@Nullable JSONObject jsonObject) {
        super(jsonObject);
    }

    public AbGroup(@Nullable String jsonString) throws JSONException {
        super(jsonString);
    }

    @NonNull
    public String getName() {
        // Returns "" when the key is absent, so callers never get null.
        return jsonObject.optString("name", "");
    }

    @NonNull
    public String getGroup() {
        // Like getName, a missing group key gives the empty string.
        return jsonObject.optString("group", "");
    }

    @NonNull
    public List<CustomEvent> getCustomEvents() {
        // Parsed once and cached. Later changes to jsonObject are not reflected, and callers share
        // the same mutable list.
        if (customEvents == null) {
            customEvents = new ArrayList<>();

            // A missing key or a non-array value leaves the cached list empty, and it stays empty
            // on later calls.
            JSONArray jsonArray = jsonObject.optJSONArray("custom_events");

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries that are not objects arrive as null from optJSONObject.
                    customEvents.add(new CustomEvent(jsonArray.optJSONObject(i)));
                }
            }
        }

        // An empty list still counts as parsed, because the null check, not the size, guards the
        // parse.
        return customEvents;
    }
}
