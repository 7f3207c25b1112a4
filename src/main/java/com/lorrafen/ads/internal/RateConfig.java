/*
 * Typed reader over the rate section of the JSON settings. Each getter falls back to its default
 * when the key is missing, so {"interval":5} gives interval 5 with start 1 and ver 1.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class RateConfig extends JsonWrapper {

    private static final int DEFAULT_START = 1;
    private static final int DEFAULT_INTERVAL = 10;
    private static final int DEFAULT_VER = 1;

    private static final String DEFAULT_TITLE = "Hello";
    private static final String DEFAULT_MESSAGE = "Do you like our app?";
    private static final String DEFAULT_OK = "Yes, Rate it!";
    private static final String DEFAULT_CANCEL = "Cancel";

    public RateConfig() {
    }

    public RateConfig(@Nullable JSONObject json) {
        super(json);
    }

    public RateConfig(@Nullable String json) throws JSONException {
        super(json);
    }

    public int getStart() {
        // optInt also falls back to the default when the value cannot be read as a number.
        return jsonObject.optInt("start", DEFAULT_START);
    }

    public int getInterval() {
        return jsonObject.optInt("interval", DEFAULT_INTERVAL);
    }

    /**
     * Rate popup version.
     */
    public int getVer() {
        // RateAnalytics sends this value as the id parameter.
        return jsonObject.optInt("ver", DEFAULT_VER);
    }

    /**
     * optString returns the default for a missing key, so an absent title shows "Hello".
     */
    @NonNull
    public String getTitle() {
        return jsonObject.optString("title", DEFAULT_TITLE);
    }

    @NonNull
    public String getMessage() {
        return jsonObject.optString("message", DEFAULT_MESSAGE);
    }

    @NonNull
    public String getOk() {
        return jsonObject.optString("ok", DEFAULT_OK);
    }

    @NonNull
    public String getCancel() {
        return jsonObject.optString("cancel", DEFAULT_CANCEL);
    }
}
