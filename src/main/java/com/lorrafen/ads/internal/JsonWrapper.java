/*
 * Wraps a JSON object together with its text form, using an empty object for null or empty input.
 * Equality and hashing depend on the stored text, not on the parsed content.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class JsonWrapper {

    @NonNull
    protected final String json;
    @NonNull
    protected final JSONObject jsonObject;

    public JsonWrapper() {
        json = "{}";
        jsonObject = new JSONObject();
    }

    public JsonWrapper(@Nullable final JSONObject jsonObject) {
        if (jsonObject != null) {
            // The text is captured here, so later changes to the shared object leave json, equals
            // and hashCode unchanged.
            this.json = jsonObject.toString();
            this.jsonObject = jsonObject;
        } else {
            this.json = "{}";
            this.jsonObject = new JSONObject();
        }
    }

    /**
     * A malformed non-empty string makes the JSONObject constructor throw JSONException, so no
     * half-built wrapper exists.
     */
    public JsonWrapper(@Nullable final String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            this.json = "{}";
            this.jsonObject = new JSONObject();
        } else {
            this.json = json;
            this.jsonObject = new JSONObject(json);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof keeps a subclass instance from equalling a plain
        // JsonWrapper.
        if (o == null || getClass() != o.getClass()) return false;

        JsonWrapper that = (JsonWrapper) o;

        // This is a text comparison, so {"a":1} and { "a": 1 } are unequal even though they parse
        // alike.
        return TextUtils.equals(json, that.json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
