/*
 * Reads typed sections from a remote JSON configuration held by the JsonWrapper base: the ads1
 * block, an old-user flag, rate settings, extended parameters and A/B groups. Each getter wraps
 * the matching JSON part in its own config object when called. A/B groups are parsed once from the
 * ab_groups array into a name-keyed map that later lookups reuse.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lorrafen.ads.internal.Fallbacks.orDefault;

public final class RemoteConfig extends JsonWrapper {

    private Map<String, AbGroup> abGroups;

    public RemoteConfig() {
    }

    public RemoteConfig(@Nullable JSONObject json) {
        super(json);
    }

    public RemoteConfig(@Nullable String json) throws JSONException {
        super(json);
    }

    @NonNull
    public AdsConfig getAds1() {
        return new AdsConfig(jsonObject.optJSONObject("ads1"));
    }

    public boolean isOldUser() {
        // Any nonzero is_old_user counts as an old user; a missing key or a value that cannot be
        // read as a number falls back to NONE and gives false.
        return jsonObject.optInt("is_old_user", NONE) != NONE;
    }

    @NonNull
    public RateConfig getRate() {
        // A top-level rate key wins even if its value is not an object, in which case
        // optJSONObject passes null; otherwise rate is read from inside ads1, and with neither a
        // plain RateConfig is returned.
        if (jsonObject.has("rate")) {
            return new RateConfig(jsonObject.optJSONObject("rate"));
        } else if (jsonObject.optJSONObject("ads1") != null) {
            return new RateConfig(jsonObject.optJSONObject("ads1").optJSONObject("rate"));
        }
        return new RateConfig();
    }

    @NonNull
    public JSONObject getExtendedParams() {
        return orDefault(jsonObject.optJSONObject("extended_params"), new JSONObject());
    }

    /**
     * Built on first use and kept, so later changes to the JSON are not seen. Entries with the
     * same name overwrite earlier ones, so the last group in the array wins.
     */
    private Map<String, AbGroup> getAbGroupMap() {
        if (abGroups == null) {
            abGroups = new ArrayMap<>();
            final JSONArray jsonArray = jsonObject.optJSONArray("ab_groups");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final AbGroup abGroup = new AbGroup(jsonArray.optJSONObject(i));
                    abGroups.put(abGroup.getName(), abGroup);
                }
            }
        }
        return abGroups;
    }

    @NonNull
    public List<AbGroup> getAbGroups() {
        // A new list each call, so callers can change it without touching the cached map.
        return new ArrayList<>(getAbGroupMap().values());
    }

    @NonNull
    public AbGroup getAbGroup(String name) {
        // Unknown names get a new empty AbGroup, never null.
        return orDefault(getAbGroupMap().get(name), new AbGroup());
    }

    private static final int NONE = 0;
}
