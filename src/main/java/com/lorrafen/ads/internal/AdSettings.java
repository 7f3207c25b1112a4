/*
 * Persists SDK state in a named SharedPreferences file through the PreferencesStore base: the
 * remote config as JSON text, rate-dialog counters, applied and divergent A/B groups with their
 * custom events, install time, accumulated foreground time, a session total, and banner and
 * interstitial click and impression counters. One shared instance is created by init and read
 * through getInstance, which returns null until init has run. When no config is stored, a default
 * is read from an asset, either on a plain thread that ends with a callback or as a Completable
 * chain. Setting a ConfigChangeListener makes the instance listen to its own preferences and
 * forward changes of the config key.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.lorrafen.ads.internal.rx.RxTransformers;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent SDK settings storage.
 */
public class AdSettings extends PreferencesStore implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only by the first init call, and getInstance returns null before that. Callers such as
     * SessionManager and AnalyticsEvents use the result without a null check.
     */
    private static AdSettings instance;

    private static final String PREFS_NAME = "com.lorrafen.ads.SETTINGS";

    private static final String KEY_SDK_CONFIG = "sdk_config";
    private static final String KEY_IS_RATED = "is_rated";
    private static final String KEY_RATE_COUNT = "rate_count";
    private static final String KEY_RATE_VIEW_COUNT = "rate_view_count";
    private static final String KEY_APPLIED_AB_GROUPS = "applied_ab_groups";
    private static final String KEY_DIVERGENT_AB_GROUPS = "divergent_ab_groups";
    private static final String KEY_CUSTOM_EVENTS = "custom_events";
    private static final String KEY_NEW_INSTALL_TIME = "new_install_time";
    private static final String KEY_TOTAL_APP_TIME = "total_app_time";
    private static final String KEY_TOTAL_APP_SESSIONS = "total_app_sessions";
    private static final String KEY_LAST_BACKGROUND_TIME = "last_time_when_went_in_background";
    private static final String KEY_INTERSTITIAL_CLICKS = "interstitial_clicks";
    private static final String KEY_INTERSTITIAL_IMPRESSIONS = "interstitial_impressions";
    private static final String KEY_BANNER_CLICKS = "banner_clicks";
    private static final String KEY_BANNER_IMPRESSIONS = "banner_impressions";

    private ConfigChangeListener configListener;

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AdSettings(context);
        }
    }

    public static AdSettings getInstance() {
        return instance;
    }

    public AdSettings(Context context) {
        super(context);
    }

    // Obtain stored SDK config, or an empty one if it can not be parsed
    public RemoteConfig getConfig() {
        // Re-reads and re-parses the stored text on every call, so each caller gets a fresh
        // RemoteConfig. If the constructor throws JSONException, the stack trace is printed and an
        // empty RemoteConfig is returned instead.
        try {
            final String json = loadConfigJson();
            return new RemoteConfig(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return new RemoteConfig();
        }
    }

    private String loadConfigJson() {
        return getString(KEY_SDK_CONFIG, null);
    }

    public void saveConfig(JSONObject config) {
        // Stores under the sdk_config key, which onSharedPreferenceChanged watches, so a
        // registered ConfigChangeListener hears about this write.
        commitString(KEY_SDK_CONFIG, config.toString());
    }

    /**
     * Ensure default config exists at sdk_config key.
     * If no config is stored yet and the asset exists, it is read on a background thread.
     * The callback runs in every case.
     *
     * @param assetPath asset file path
     */
    public void loadDefaultConfig(final String assetPath, final Runnable onDone) {
        // The background read needs both conditions. If a config is already stored or the asset is
        // missing, onDone runs at once on the calling thread.
        if (isConfigEmpty() && AssetReader.assetExists(context, assetPath)) {
            new Thread("EnsureDefaultConfig") {
                @Override
                public void run() {
                    try {
                        AdsLogger.logDebug(LogCategory.SDK, "Default config read from " + assetPath);
                        // The asset text is turned into bytes and passed through JsonUtils.decode
                        // before parsing, and new String then uses the platform default charset.
                        byte[] jsonData = JsonUtils.toBytes(AssetReader.readAsset(context, assetPath));
                        jsonData = JsonUtils.decode(jsonData);
                        String jsonString = new String(jsonData);
                        saveConfig(new JSONObject(jsonString));
                    } catch (IOException ex) {
                        AdsLogger.logError(LogCategory.SDK, "Can not read " + assetPath + " file", ex);
                    } catch (JSONException ex) {
                        // A parse failure is rethrown unchecked on the worker thread, but only
                        // after the finally block has run onDone.
                        throw new IllegalStateException(ex);
                    } finally {
                        // Runs after success, an I/O failure or a parse failure alike, so a caller
                        // waiting on onDone is released in each case.
                        onDone.run();
                    }
                }
            }.start();
        } else {
            onDone.run();
        }
    }

    /**
     * Completable counterpart of loadDefaultConfig. The empty-config and asset checks and the
     * debug log happen at call time, while the read and save wait for subscription. When the
     * checks fail, an already completed Completable is returned.
     */
    public Completable prepareDefaultConfig(final String assetPath) {
        if (isConfigEmpty() && AssetReader.assetExists(context, assetPath)) {
            AdsLogger.logDebug(LogCategory.SDK, "Default config read from " + assetPath);

            // Each step feeds the next: asset text, then bytes, decoded bytes, String, JSONObject
            // and finally applyDefaultConfig. A JSONException from the JSONObject constructor
            // inside map ends the chain with onError rather than throwing. The RxTransformers
            // transformer is applied last so it wraps the whole chain.
            return Single.just(assetPath)
                    .flatMap(this::readDefaultConfigSource)
                    .flatMap(JsonUtils::toBytesAsync)
                    .flatMap(JsonUtils::decodeAsync)
                    .map(String::new)
                    .map(JSONObject::new)
                    .flatMapCompletable(this::applyDefaultConfig)
                    .compose(RxTransformers.ioToMainCompletable());

        } else {
            return Completable.complete();
        }
    }

    private SingleSource<String> readDefaultConfigSource(final String assetPath) throws Exception {
        return AssetReader.readAssetAsync(context, assetPath);
    }

    private CompletableSource applyDefaultConfig(final JSONObject json) throws Exception {
        // The shared store is written first, which notifies a registered ConfigChangeListener.
        saveConfig(json);

        // Saved to the per-version store right after, so both stores hold the config from the
        // same JSON.
        new VersionedAdSettings(context).saveConfig(json);

        return Completable.complete();
    }

    /**
     * Only markRated sets this flag and nothing in this class clears it, so after it is set
     * shouldShowRateDialog returns false.
     */
    private boolean isRated() {
        return getBoolean(KEY_IS_RATED, false);
    }

    public void markRated() {
        applyBoolean(KEY_IS_RATED, true);
    }

    public int getRateCount() {
        return getInt(KEY_RATE_COUNT, 0);
    }


    public void incrementRateCount() {
        // The read and the write are separate calls, so concurrent callers can both read the same
        // value and store the same result.
        commitInt(KEY_RATE_COUNT, (getRateCount() + 1));
    }

    public int getTotalSessions() {
        return getInt(KEY_TOTAL_APP_SESSIONS, 0);
    }


    public void incrementTotalSessions() {
        commitInt(KEY_TOTAL_APP_SESSIONS, (getTotalSessions() + 1));
    }

    public int getRateViewCount() {
        return getInt(KEY_RATE_VIEW_COUNT, 0);
    }

    public void incrementRateViewCount() {
        commitInt(KEY_RATE_VIEW_COUNT, (getRateViewCount() + 1));
    }

    public boolean shouldShowRateDialog() {
        RateConfig rateConfig = getConfig().getRate();
        int start = rateConfig.getStart();
        int interval = rateConfig.getInterval();
        int rateCount = getRateCount();

        // True when not rated and the count either equals start or leaves a remainder of start
        // when divided by interval. With start 3 and interval 5 this holds at 3, 8, 13 and so on.
        // With start 7 and interval 5 only 7 matches, since a remainder stays below 5. interval
        // must be non-zero, because the modulo runs whenever the count differs from start.
        return !isRated() && (rateCount == start || (rateCount % interval == start));
    }

    public void setAppliedAbGroups(Map<String, String> appliedAbGroups) {
        // A null map is passed on as null text. The getter falls back to "{}" when no value is
        // found, which gives an empty map.
        String json = appliedAbGroups != null ? new JSONObject(appliedAbGroups).toString() : null;
        applyString(KEY_APPLIED_AB_GROUPS, json);
    }

    public Map<String, String> getAppliedAbGroups() {
        // This empty map is returned when the stored text can not be parsed; the error is logged,
        // not thrown.
        Map<String, String> result = new ArrayMap<>();
        try {
            result = JsonUtils.toStringMap(getString(KEY_APPLIED_AB_GROUPS, "{}"));
        } catch (JSONException e) {
            AdsLogger.logError(LogCategory.SDK, "Can not parse applied A/B test groups", e);
        }
        return result;
    }

    public void setDivergentAbGroups(Map<String, String> divergentAbGroups) {
        String json = divergentAbGroups != null ? new JSONObject(divergentAbGroups).toString() : null;
        applyString(KEY_DIVERGENT_AB_GROUPS, json);
    }

    public Map<String, String> getDivergentAbGroups() {
        Map<String, String> result = new ArrayMap<>();
        try {
            result = JsonUtils.toStringMap(getString(KEY_DIVERGENT_AB_GROUPS, "{}"));
        } catch (JSONException e) {
            AdsLogger.logError(LogCategory.SDK, "Can not parse divergent A/B test groups", e);
        }
        return result;
    }

    public void setCustomEvents(List<CustomEvent> customEvents) {
        String json = null;
        // Each event is stored through its jsonObject, and getCustomEvents rebuilds it with the
        // CustomEvent(JSONObject) constructor, so the two must stay in step.
        if (customEvents != null) {
            JSONArray events = new JSONArray();
            for (CustomEvent event : customEvents) {
                events.put(event.jsonObject);
            }
            json = events.toString();
        }
        applyString(KEY_CUSTOM_EVENTS, json);
    }

    public List<CustomEvent> getCustomEvents() {
        List<CustomEvent> result = new ArrayList<>();
        try {
            String json = getString(KEY_CUSTOM_EVENTS, "[]");
            JSONArray events = new JSONArray(json);
            // If element i fails to parse, the events added before it are still returned.
            for (int i = 0; i < events.length(); ++i) {
                result.add(new CustomEvent(events.getJSONObject(i)));
            }
        } catch (JSONException e) {
            AdsLogger.logError(LogCategory.SDK, "Can not parse custom events for A/B test groups", e);
        }
        return result;
    }

    public void setConfigListener(ConfigChangeListener listener) {
        // The listener reference and the preferences registration change together. A non-null
        // listener registers this instance and null unregisters it, so onSharedPreferenceChanged
        // runs only while configListener is set.
        configListener = listener;
        if (listener != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        } else {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Compares against toKey of the config key, the form in which the base class stores it;
        // changes to any other key are ignored.
        if (toKey(KEY_SDK_CONFIG).equals(key)) {
            configListener.onConfigChanged();
        }
    }

    private long getNewInstallTime() {
        // Zero means no install time has been set.
        return getLong(KEY_NEW_INSTALL_TIME, 0);
    }

    public void setNewInstallTime(long timeMillis) {
        applyLong(KEY_NEW_INSTALL_TIME, timeMillis);
    }

    public boolean isConfigEmpty() {
        return TextUtils.isEmpty(loadConfigJson());
    }

    public boolean isInstalledWithin(long period, TimeUnit timeUnit) {
        final long newInstallTimeMs = getNewInstallTime();

        // Without a recorded install time, the app counts as not installed within any period.
        if (newInstallTimeMs == 0) {
            return false;
        }

        // Uses wall-clock time, so the stored value must be based on System.currentTimeMillis. For
        // example, an install 3 days ago checked against 7 DAYS gives 259200000 <= 604800000,
        // which is true, and a difference exactly at the limit is still true.
        return (System.currentTimeMillis() - newInstallTimeMs) <= timeUnit.toMillis(period);
    }

    public long getTotalAppTime() {
        return getLong(KEY_TOTAL_APP_TIME, 0);
    }

    public void addAppTime(long appSessionDurationMs) {
        final long totalAppTimeMs = getTotalAppTime();
        // Adds the given duration to the running total. AnalyticsEvents.reportAppInBackground
        // passes each foreground stretch here, and reportFireAverages reads the sum.
        applyLong(KEY_TOTAL_APP_TIME, totalAppTimeMs + appSessionDurationMs);
    }

    public long getLastBackgroundTime() {
        // SessionManager compares this value against SystemClock.elapsedRealtime, so it is
        // expected in that time base; it is 0 when never set.
        return getLong(KEY_LAST_BACKGROUND_TIME, 0);
    }

    public void setLastBackgroundTime(long lastBackgroundTime) {
        applyLong(KEY_LAST_BACKGROUND_TIME, lastBackgroundTime);
    }

    public int getInterstitialImpressions() {
        return getInt(KEY_INTERSTITIAL_IMPRESSIONS, 0);
    }

    public void incrementInterstitialImpressions() {
        // These impression and click counters are checked by AnalyticsEvents.reportFireAverages
        // against thresholds from the config.
        final int count = getInterstitialImpressions();
        applyInt(KEY_INTERSTITIAL_IMPRESSIONS, count + 1);
    }

    public int getInterstitialClicks() {
        return getInt(KEY_INTERSTITIAL_CLICKS, 0);
    }

    public void incrementInterstitialClicks() {
        final int count = getInterstitialClicks();
        applyInt(KEY_INTERSTITIAL_CLICKS, count + 1);
    }

    public int getBannerClicks() {
        return getInt(KEY_BANNER_CLICKS, 0);
    }

    public void incrementBannerClicks() {
        final int count = getBannerClicks();
        applyInt(KEY_BANNER_CLICKS, count + 1);
    }

    public int getBannerImpressions() {
        return getInt(KEY_BANNER_IMPRESSIONS, 0);
    }

    public void incrementBannerImpressions() {
        final int count = getBannerImpressions();
        applyInt(KEY_BANNER_IMPRESSIONS, count + 1);
    }

    @Override
    protected String getPreferencesName() {
        // Name of the preferences file the base class opens for this store.
        return PREFS_NAME;
    }

    /**
     * Listener for config changes
     */
    public interface ConfigChangeListener {
        /**
         * Called with no arguments when the stored config key changes, so the listener has to call
         * getConfig to read the new value.
         */
        void onConfigChanged();
    }
}
