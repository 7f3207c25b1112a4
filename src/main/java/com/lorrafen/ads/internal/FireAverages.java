/*
 * Reads four seven-day averages from a JSON object, each under its own key; optInt returns the
 * constant default when the key is missing or its value cannot be read as an integer. The object
 * is held by JsonWrapper, and the constructors fill it from a JSONObject, from a JSON string, or
 * from no argument.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class FireAverages extends JsonWrapper {

    private static final int AVG_TIME_7D_DEFAULT = 7434;
    private static final int AVG_IMPRESSION_7D_DEFAULT = 35;
    private static final int AVG_CLICK_7D_DEFAULT = 3;
    private static final int AVG_BANNER_IMPRESSION_7D_DEFAULT = 1000;

    public FireAverages() {
    }

    public FireAverages(@Nullable JSONObject jsonObject) {
        super(jsonObject);
    }

    public FireAverages(@Nullable String jsonSource) throws JSONException {
        super(jsonSource);
    }

    public int getFireAvgTime7d() {
        return jsonObject.optInt("ad_fire_avg_time_7d", AVG_TIME_7D_DEFAULT);
    }

    public int getFireAvgImpression7d() {
        return jsonObject.optInt("ad_fire_avg_impression_7d", AVG_IMPRESSION_7D_DEFAULT);
    }

    public int getFireAvgClick7d() {
        return jsonObject.optInt("ad_fire_avg_click_7d", AVG_CLICK_7D_DEFAULT);
    }

    public int getFireAvgBannerImpression7d() {
        return jsonObject.optInt("ad_fire_avg_banner_impression_7d", AVG_BANNER_IMPRESSION_7D_DEFAULT);
    }

}
