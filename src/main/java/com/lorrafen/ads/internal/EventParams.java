/*
 * Collects analytics event parameters in a string map keyed by EventParam names. The builder wraps
 * one EventParams and returns that same object from build, so puts made through the builder after
 * build still change it. The map constructor wraps the caller's map directly, so both sides see
 * the same entries.
 */
package com.lorrafen.ads.internal;

import android.support.v4.util.ArrayMap;

import java.util.Map;

public final class EventParams {

    private final Map<String, String> params;

    private EventParams() {
        params = new ArrayMap<>();
    }

    private EventParams(Map<String, String> params) {
        this.params = params;
    }

    private void put(EventParam param, String value) {
        // name() returns the constant as written, so time_1s is stored under the key time_1s.
        params.put(param.name(), value);
    }

    /**
     * Keys that are already present are replaced.
     */
    private void putAll(Map<String, String> params) {
        this.params.putAll(params);
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }

    public static final class EventParamsBuilder {

        private final EventParams params;

        public EventParamsBuilder() {
            params = new EventParams();
        }

        public EventParamsBuilder(Map<String, String> params) {
            this.params = new EventParams(params);
        }

        public EventParamsBuilder put(EventParam param, String value) {
            params.put(param, value);
            return this;
        }

        public EventParamsBuilder putAll(Map<String, String> eventParams) {
            params.putAll(eventParams);
            return this;
        }

        public EventParams build() {
            return params;
        }
    }
}
