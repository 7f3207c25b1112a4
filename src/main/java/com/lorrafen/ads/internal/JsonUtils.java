/*
 * Turns JSON text into UTF-8 bytes, passes byte arrays through decode unchanged, and flattens a
 * JSON object into a string map. The Async variants wrap the same calls in RxJava Singles.
 */
package com.lorrafen.ads.internal;

import android.support.v4.util.ArrayMap;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the JSON texts the SDK reads and stores.
 */
public final class JsonUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private JsonUtils() {
    }

    public static byte[] toBytes(String json) {
        // A null json throws NullPointerException here.
        return json.getBytes(UTF_8);
    }

    /**
     * Hands the bytes on unchanged.
     */
    public static byte[] decode(byte[] data) {
        return data;
    }

    public static SingleSource<byte[]> toBytesAsync(String json) {
        // fromCallable defers the conversion until subscription and delivers any thrown exception
        // through onError instead of throwing it.
        return Single.fromCallable(() -> toBytes(json));
    }

    public static SingleSource<byte[]> decodeAsync(byte[] data) {
        return Single.fromCallable(() -> decode(data));
    }

    /**
     * Reads a flat JSON object; every value is taken as its string form.
     *
     * @throws JSONException if the text is not a JSON object
     */
    public static Map<String, String> toStringMap(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Map<String, String> result = new ArrayMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values are converted to text: {"a":1,"b":true} gives a="1" and b="true".
            result.put(key, jsonObject.getString(key));
        }
        return result;
    }
}
