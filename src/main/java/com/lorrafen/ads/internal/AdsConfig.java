/*
 * Reads the ads settings from a wrapped JSON object, one key per getter, each with a fallback so a
 * missing key never throws. Nothing is cached: every call reads the JSON again. Flags come back as
 * booleans, durations are stored in seconds and handed out in milliseconds, ad unit ids and
 * placement names come back as strings, and nested sections come back as a JSONObject or a
 * FireAverages wrapper.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper of the remote config's ads section
 */
public final class AdsConfig extends JsonWrapper {

    /**
     * Flags are stored as ints: any non-zero value enables, 0 disables.
     */
    private static final int BANNER_ENABLED_DEFAULT = 1;
    /**
     * Logging is the one flag that stays off unless the config turns it on; banner and precache
     * default to on.
     */
    private static final int LOG_ENABLED_DEFAULT = 0;
    private static final int PRECACHE_ENABLED_DEFAULT = 1;
    private static final String DEFAULT_PLACEMENT = "default";
    /**
     * Banner position falls back to the same literal as the placement; getBannerPosition returns
     * the raw string and does not map it to a BannerPosition.
     */
    private static final String DEFAULT_POSITION = "default";
    /**
     * Shared by getInterstitialDelaySeconds and getInterstitialPotentialDelaySeconds.
     */
    private static final int INTERSTITIAL_DELAY_DEFAULT_SEC = 60;
    private static final int PRECACHE_SHOW_DEFAULT_SEC = 15;
    private static final int PRECACHE_LOAD_DEFAULT_SEC = 2;
    private static final int BANNER_EXPIRATION_DEFAULT_SEC = 300;

    /**
     * A long factor makes the seconds-to-millis product long, so large second values don't
     * overflow int.
     */
    private static final long MILLIS_PER_SECOND = 1000;

    /**
     * Creates remote config wrapper with the default values
     */
    public AdsConfig() {

    }

    /**
     * Creates remote config wrapper with the provided values
     *
     * @param jsonObject json object used to construct wrapper
     */
    public AdsConfig(@Nullable JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Creates remote config wrapper with the provided values
     *
     * @param json string used to construct wrapper
     * @throws JSONException in case of invalid json string
     */
    public AdsConfig(@Nullable String json) throws JSONException {
        // Malformed text ends construction with the JSONException instead of falling back to
        // defaults.
        super(json);
    }

    @NonNull
    public JSONObject getRewardedPlacements() {
        // optJSONObject gives null when the key is missing or holds a non-object; the empty object
        // covers that case.
        return Fallbacks.orDefault(jsonObject.optJSONObject("rewarded_placements"), new JSONObject());
    }

    public boolean isBannerEnabled() {
        // optInt accepts numbers and numeric strings; a boolean true or other text yields the
        // default.
        return jsonObject.optInt("banner", BANNER_ENABLED_DEFAULT) != 0;
    }

    @NonNull
    public String getBannerPlacement() {
        // The default is used only for a missing key; other values are converted to text.
        return jsonObject.optString("banner_placement", DEFAULT_PLACEMENT);
    }

    @NonNull
    public String getBannerPosition() {
        return jsonObject.optString("banner_position", DEFAULT_POSITION);
    }

    @NonNull
    public JSONObject getInterstitialPlacements() {
        // The empty JSONObject is built on every call, even when the key is present, because
        // arguments are evaluated before orDefault runs.
        return Fallbacks.orDefault(jsonObject.optJSONObject("interstitial_placements"), new JSONObject());
    }

    @NonNull
    public JSONObject getInterstitialPotentialPlacements() {
        // Same fallback as getInterstitialPlacements, under its own key.
        return Fallbacks.orDefault(jsonObject.optJSONObject("interstitial_potential_placements"), new JSONObject());
    }

    private int getInterstitialDelaySeconds() {
        // Seconds; the default 60 gives 60000 ms.
        return jsonObject.optInt("interstitial_delay", INTERSTITIAL_DELAY_DEFAULT_SEC);
    }

    /**
     * Example: "interstitial_delay": 90 gives 90 × 1000 = 90000 ms.
     */
    public long getInterstitialDelayMillis() {
        // Not range-checked: -5 becomes -5000 ms.
        return MILLIS_PER_SECOND * getInterstitialDelaySeconds();
    }

    private int getInterstitialPotentialDelaySeconds() {
        // Uses the same default as the regular interstitial delay.
        return jsonObject.optInt("interstitial_potential_delay", INTERSTITIAL_DELAY_DEFAULT_SEC);
    }

    public long getInterstitialPotentialDelayMillis() {
        // A numeric string also works: "30" is parsed by optInt and gives 30000 ms.
        return MILLIS_PER_SECOND * getInterstitialPotentialDelaySeconds();
    }

    public boolean isLogEnabled() {
        // A fractional value is truncated first: 0.5 becomes 0, so logging stays off.
        return jsonObject.optInt("enable_log", LOG_ENABLED_DEFAULT) != 0;
    }

    public boolean isPrecacheEnabled() {
        // A JSON boolean is not a number, so "precache": false falls back to the default 1 and
        // precaching stays on.
        return jsonObject.optInt("precache", PRECACHE_ENABLED_DEFAULT) != 0;
    }

    /**
     * Precache show time in seconds
     */
    private int getPrecacheShowTimeSeconds() {
        // Default 15 s gives 15000 ms.
        return jsonObject.optInt("precache_time_show", PRECACHE_SHOW_DEFAULT_SEC);
    }

    /**
     * Precache show time in millis
     */
    public long getPrecacheShowTimeMillis() {
        // Example: "precache_time_show": 20 gives 20000 ms.
        return MILLIS_PER_SECOND * getPrecacheShowTimeSeconds();
    }

    /**
     * Precache load time in seconds
     */
    private int getPrecacheLoadTimeSeconds() {
        // Default 2 s gives 2000 ms.
        return jsonObject.optInt("precache_time_load", PRECACHE_LOAD_DEFAULT_SEC);
    }

    /**
     * Precache load time in millis
     */
    public long getPrecacheLoadTimeMillis() {
        // Example: "precache_time_load": 3 gives 3000 ms.
        return MILLIS_PER_SECOND * getPrecacheLoadTimeSeconds();
    }

    @NonNull
    public String getBannerAdUnit() {
        // A missing key yields an empty string, never null.
        return jsonObject.optString("banner_adunit", "");
    }

    @NonNull
    public String getInterstitialAdUnit() {
        // As with the banner unit, an absent key gives "", so callers test for empty rather than
        // for null.
        return jsonObject.optString("interstitial_adunit", "");
    }

    @NonNull
    public String getFastInterstitialAdUnit() {
        return jsonObject.optString("fast_interstitial_adunit", "");
    }

    @NonNull
    public String getRewardedAdUnit() {
        // Rewarded and fast rewarded units are read from separate keys, and each defaults to "".
        return jsonObject.optString("rewarded_adunit", "");
    }

    @NonNull
    public String getFastRewardedAdUnit() {
        return jsonObject.optString("fast_rewarded_adunit", "");
    }

    /**
     * Banner expiration time in seconds
     */
    private int getBannerExpirationSeconds() {
        // Default 300 s gives 300000 ms.
        return jsonObject.optInt("banner_expiration_time", BANNER_EXPIRATION_DEFAULT_SEC);
    }

    /**
     * Banner expiration time in millis
     */
    public long getBannerExpirationMillis() {
        // Example: "banner_expiration_time": 600 gives 600000 ms, ten minutes.
        return MILLIS_PER_SECOND * getBannerExpirationSeconds();
    }

    public FireAverages getAnalyticsConfig() {
        // A new wrapper is built on each call; a missing or non-object value passes null.
        return new FireAverages(jsonObject.optJSONObject("analytics_events"));
    }
}
