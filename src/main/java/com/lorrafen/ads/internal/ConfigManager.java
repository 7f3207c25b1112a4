/*
 * Keeps the SDK's current ad configuration and refreshes it from three sources: a bundled default
 * prepared per app name, the SDK server, and Firebase Remote Config, whose fetched values are
 * forwarded to the server. Network results arrive through onSuccess and onFailure. A config
 * response is saved to both settings stores, the in-memory config is re-read and applied to
 * experiments, and then a message on the main-thread handler notifies the registered
 * ConfigListeners. Failed requests are queued again on that handler after 20 seconds, but only
 * while retryEnabled is true. Default loading and later session starts set that flag, and a
 * session end clears it. Callers read values from config through the synchronized getters.
 */
package com.lorrafen.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorrafen.ads.AdjustIdGetter;
import com.lorrafen.ads.ConfigListener;
import com.lorrafen.ads.PurchaseListener;
import com.lorrafen.ads.PurchaseState;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public final class ConfigManager implements Handler.Callback, ApiClient.ResponseListener,
    ExperimentStore.ExperimentListener, SessionManager.SessionCallback, AppBackgroundHandler.AppBackgroundListener, OnCompleteListener<Void> {

    /**
     * Message codes dispatched by handleMessage; NOTIFY_LISTENERS is sent right away after a
     * success, while the other codes are only sent as delayed retries.
     */
    private static final int MSG_REQUEST_CONFIG = 0;
    private static final int MSG_FETCH_REMOTE = 1;
    private static final int MSG_NOTIFY_LISTENERS = 2;
    private static final int MSG_SEND_AB_GROUPS = 3;
    private static final int MSG_GET_CROSS_PROMO_CONFIG = 4;
    /**
     * Delay for every retry, whether of a failed request or of a failed remote fetch: 20 × 1000 =
     * 20,000 ms.
     */
    private static final long TIMEOUT_DELAY_MS = 20 * 1000;
    /**
     * Added to the server name only for the default-config lookup on tablets, e.g. "sudoku"
     * becomes "sudoku_tablet"; ApiClient itself is initialized with the plain name.
     */
    private static final String TABLET_SUFFIX = "_tablet";

    /**
     * Set once by init; getInstance returns null until then.
     */
    private static ConfigManager instance;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Bound to the main looper, so delayed retries and listener notifications run on the main
     * thread whichever thread delivered the network callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Copy-on-write, so notifyConfigUpdated can iterate while listeners are added or removed from
     * other threads without a ConcurrentModificationException.
     */
    private final List<ConfigListener> configListeners = new CopyOnWriteArrayList<ConfigListener>();

    private Context context;
    private ApiClient apiClient;
    private AdSettings defaultConfigStore;
    private VersionedAdSettings configStorage;
    private ExperimentStore experimentStore;

    /**
     * Volatile because it is replaced from network and Rx callbacks while the getters read it from
     * any thread; each replacement is a fresh read from defaultConfigStore.
     */
    private volatile RemoteConfig config;

    /**
     * Divergent groups last reported by ExperimentStore; kept until a POST_AB_GROUPS request
     * succeeds, so a retry or a new session can send them again.
     */
    private Map<String, String> abGroups;
    /**
     * Elapsed-realtime stamp of the latest getConfig request, passed to the config-loaded
     * analytics event.
     */
    private long requestTime;
    /**
     * Holds an ID caught by AdjustIdSender while apiClient is null; initServer posts it once the
     * client exists.
     */
    private String pendingAdjustId;

    private boolean retryEnabled;

    private ConfigManager() {

    }

    @SuppressLint("CheckResult")
    public ConfigManager(Context context) {
        // Only the application context is kept, so the static instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();

        defaultConfigStore = AdSettings.getInstance();
        configStorage = VersionedAdSettings.getInstance();

        // Starts from whatever the default store already holds, so the getters work before any
        // network response.
        config = defaultConfigStore.getConfig();
        experimentStore = new ExperimentStore(this, this.context);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);

        // Subscribes to the advertising-ID lookup and drops the result; errors are only printed.
        DeviceUtils.getAdInfoRx(context)
            .subscribe(ConfigManager::ignoreAdInfo, ThrowableExtension::printStackTrace);

        // Runs last, after the stores and ExperimentStore exist, because the callbacks started by
        // initServer write into them.
        initServer(getAppName(context));
    }

    public static void init(Context context) {
        // Only the first call builds the manager. The instance is stored before the listeners are
        // attached, so if either manager is missing, init returns early and later calls skip this
        // whole block.
        if (instance == null) {
            instance = new ConfigManager(context);
            if (AppBackgroundHandler.getInstance() != null) {
                AppBackgroundHandler.getInstance().addListener(instance);
            } else {
                AdsLogger.logError(LogCategory.SDK, "ConfigManager. Failed to attach listener. AppBackgroundHandler not initialized");
                return;
            }

            if (SessionManager.getInstance() != null) {
                SessionManager.getInstance().addListener(instance);
            } else {
                AdsLogger.logError(LogCategory.SDK, "ConfigManager. Failed to attach listener. SessionManager not initialized");
                return;
            }

            AdsLogger.logInfo(LogCategory.SDK, "ConfigManager initialized");
        }
    }

    public static synchronized ConfigManager getInstance() {
        return instance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main looper; returning true marks the code as handled, and unknown codes
        // return false.
        switch(msg.what) {
        case MSG_REQUEST_CONFIG:
            requestServerConfig();
            return true;
        case MSG_NOTIFY_LISTENERS:
            notifyConfigUpdated();
            return true;
        case MSG_SEND_AB_GROUPS:
            apiClient.postAbGroups(abGroups, this);
            return true;
        case MSG_GET_CROSS_PROMO_CONFIG:
            apiClient.getCrossPromoConfig(this);
            return true;
        case MSG_FETCH_REMOTE:
            //noinspection CheckResult
            remoteConfig.fetch().addOnCompleteListener(this);
            return true;
        default:
            return false;
        }
    }

    private void notifyConfigUpdated() {
        AdsLogger.logDebug(LogCategory.SDK, "Config was updated");
        for (ConfigListener listener : configListeners) {
            listener.onConfigUpdated();
        }
    }

    @Override
    public void onSessionStarted(int sessionCount) {
        // Skips the first session, since loadDefaultConfig already sends the server and Firebase
        // requests at start-up. Later sessions turn retries back on and refresh the config, the
        // cross-promo config and the remote values.
        if (sessionCount != 1 && apiClient != null) {
            retryEnabled = true;

            requestServerConfig();
            //noinspection CheckResult
            apiClient.getCrossPromoConfig(this);
            //noinspection CheckResult
            remoteConfig.fetch().addOnCompleteListener(this);
        }
        // Groups whose post never succeeded are sent again at every session start.
        if (abGroups != null && apiClient != null) {
            //noinspection CheckResult
            apiClient.postAbGroups(abGroups, this);
        }
    }

    @Override
    public void onSessionEnded(int sessionCount) {
        // Failures reported after this are not rescheduled; retry messages already queued still
        // run.
        retryEnabled = false;
    }

    @Override
    public void onAppBackground() {

    }

    @Override
    public void onAppForeground() {

    }

    private void requestServerConfig() {
        requestTime = SystemClock.elapsedRealtime();
        //noinspection CheckResult
        apiClient.getConfig(this);
    }

    @Override
    public void onSuccess(ApiEndpoint endpoint, JSONObject response) {
        // POST_FIREBASE_CONFIG shares the GET_CONFIG branch, so the server's reply to the
        // forwarded Firebase values is stored as a config.
        switch (endpoint) {
        case GET_CROSS_PROMO_CONFIG:
            if (CrossPromoManager.getInstance() != null) {
                CrossPromoManager.getInstance().saveConfig(response);
            }
            break;
        case POST_FIREBASE_CONFIG:
        case GET_CONFIG:
            // Both stores get the raw response, and config is then re-read from the default store,
            // so the parsed form comes from that store and not from this JSON.
            defaultConfigStore.saveConfig(response);
            configStorage.saveConfig(response);
            config = defaultConfigStore.getConfig();
            experimentStore.applyConfig(config);
            //noinspection CheckResult
            AnalyticsEvents.reportConfigLoaded(requestTime);
            break;
        case POST_AB_GROUPS:
            // A successful post clears the pending groups and resets the experiment store, so the
            // next session has nothing to resend.
            abGroups = null;
            experimentStore.reset();
            break;
        }
        // Every success, whatever the endpoint, queues a listener notification on the main thread.
        handler.sendEmptyMessage(MSG_NOTIFY_LISTENERS);
    }

    @Override
    public void onFailure(ApiEndpoint endpoint) {
        // Failures are dropped while retryEnabled is false; POST_FIREBASE_CONFIG and other
        // unlisted endpoints have no case and get no retry.
        if (retryEnabled) {
            switch (endpoint) {
            case GET_CONFIG:
                handler.sendEmptyMessageDelayed(MSG_REQUEST_CONFIG, TIMEOUT_DELAY_MS);
                break;
            case POST_AB_GROUPS:
                handler.sendEmptyMessageDelayed(MSG_SEND_AB_GROUPS, TIMEOUT_DELAY_MS);
                break;
            case GET_CROSS_PROMO_CONFIG:
                handler.sendEmptyMessageDelayed(MSG_GET_CROSS_PROMO_CONFIG, TIMEOUT_DELAY_MS);
                break;
            }
        }
    }

    @Override
    public void onCustomEventsChanged(List<CustomEvent> events) {
        for (CustomEvent event : events) {
            CommonLogger.logWrappedEvent(event);
        }
    }

    @Override
    public void onDivergentGroupsChanged(Map<String, String> abGroups) {
        this.abGroups = abGroups;
        //noinspection CheckResult
        apiClient.postAbGroups(this.abGroups, this);
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            AnalyticsEvents.reportFirebaseConfigLoaded(AppTimeManager.getInstance().getLastForegroundTime());
            remoteConfig.activateFetched();
            apiClient.postFirebaseConfig(buildRemoteConfigJson().toString(), this);
        } else {
            if (retryEnabled) {
                handler.sendEmptyMessageDelayed(MSG_FETCH_REMOTE, TIMEOUT_DELAY_MS);
            }
        }
    }

    @NonNull
    private JSONObject buildRemoteConfigJson() {
        JSONObject remoteConfigJsonObject = new JSONObject();
        // A null prefix asks for every key and each value is sent as a string; a JSONException
        // ends the loop, and only the keys added so far are returned.
        Set<String> keysSet = remoteConfig.getKeysByPrefix(null);
        try {
            for (String key : keysSet) {
                remoteConfigJsonObject.put(key, remoteConfig.getString(key));
            }
        } catch (JSONException e) {
            AdsLogger.logError(LogCategory.SDK, "Unable to read Firebase remote config", e);
        }
        return remoteConfigJsonObject;
    }

    private static void ignoreAdInfo(@NonNull AdvertisingIdClient.Info info) throws Exception {

    }

    /**
     * Only the old-user flag reaches the client, while the partner name is only logged; calls made
     * while apiClient is null do nothing.
     */
    @AnyThread
    public void setPartnerData(String partner, boolean isOldUser) {
        if (apiClient != null) {
            AdsLogger.logInfo(LogCategory.SDK, "ConfigManager. setPartnerData: partnerName = " + partner +
                ", isOldUser = " + isOldUser);
            apiClient.setOldUser(isOldUser);
        }
    }

    /**
     * Acts once per manager. It builds the client with the plain name, requests the cross-promo
     * config and prepares the default config for the name, which may have the tablet suffix. When
     * preparation completes, loadDefaultConfig starts the server and Firebase requests; later
     * calls only log an error.
     */
    public void initServer(String serverName) {
        if (apiClient == null) {
            AdsLogger.logInfo(LogCategory.SDK, "ConfigManager. init serverName = " + serverName);
            apiClient = ApiClient.initialize(context, serverName, false);

            if(DeviceUtils.isTablet(context)) {
                serverName += TABLET_SUFFIX;
            }

            //noinspection CheckResult
            apiClient.getCrossPromoConfig(this);

            // Taken before preparation starts, so loadDefaultConfig can log how long the default
            // config took.
            long startTime = SystemClock.elapsedRealtime();
            //noinspection CheckResult
            defaultConfigStore.prepareDefaultConfig(serverName)
                .subscribe(() -> loadDefaultConfig(startTime), ThrowableExtension::printStackTrace);
            if (!TextUtils.isEmpty(pendingAdjustId)) {
                //noinspection CheckResult
                apiClient.postAdjustId(pendingAdjustId);
            }
        } else {
            AdsLogger.logError(LogCategory.SDK, "Server is already set: Ignore");
        }
    }

    /**
     * Turns retries on only after the default config is in place, so the start-up requests sent
     * here are retried when they fail.
     */
    private void loadDefaultConfig(long startTime) throws Exception {
        AdsLogger.logDebug(LogCategory.SDK, "ConfigManager. default config load time: " + (SystemClock.elapsedRealtime() - startTime));
        config = defaultConfigStore.getConfig();
        retryEnabled = true;
        AdsLogger.logDebug(LogCategory.SDK, "ConfigManager. get default config time: " + (SystemClock.elapsedRealtime() - startTime));

        requestServerConfig();
        //noinspection CheckResult
        remoteConfig.fetch().addOnCompleteListener(this);
    }

    /**
     * Maps the package name to the app name the server expects; any unlisted package gets
     * "unknown_app".
     */
    private String getAppName(Context context) {
        switch(context.getPackageName()) {
        case "com.lorrafen.sudoku.android":
            return "sudoku";
        case "com.europosit.pixelcoloring":
            return "colorbox";
        case "com.lorrafen.pixel.art.build":
            return "pixelartbuild";
        case "com.lorrafen.oneline":
            return "oneline";
        case "com.agminstruments.drumpadmachine":
            return "dpm";
        }
        return "unknown_app";
    }

    @AnyThread
    public synchronized void addConfigListener(ConfigListener listener) {
        if (listener == null) {
            AdsLogger.logError(LogCategory.SDK, "ConfigListener is null.");
        } else if (configListeners.contains(listener)) {
            AdsLogger.logWarn(LogCategory.SDK, "ConfigListener " + listener + "is already registered.");
        } else {
            configListeners.add(listener);
        }
    }

    @AnyThread
    public synchronized void removeConfigListener(ConfigListener listener) {
        if (listener == null) {
            AdsLogger.logError(LogCategory.SDK, "ConfigListener is null.");
        } else if (!configListeners.contains(listener)) {
            AdsLogger.logWarn(LogCategory.SDK, "ConfigListener " + listener + " was not registered.");
        } else {
            configListeners.remove(listener);
        }
    }

    /**
     * Starts its own HandlerThread and a timer on its looper that asks the getter every 1000 ms;
     * onTick reports whether an ID was handled.
     */
    @AnyThread
    public void sendAdjustId(AdjustIdGetter adjustIdGetter) {
        if (adjustIdGetter != null) {
            AdsLogger.logInfo(LogCategory.SDK, "AdjustIdGetter successfully set");
            HandlerThread handlerThread = new HandlerThread("SendAdjustId");
            handlerThread.start();
            new AdjustIdSender(1000, adjustIdGetter, handlerThread.getLooper()).start();
        } else {
            AdsLogger.logError(LogCategory.SDK, "Unable to send Adjust ID: AdjustIdGetter is null");
        }
    }

    @AnyThread
    @NonNull
    public synchronized <T> T getValueOrDefault(String key, T defaultValue) {
        if (config != null && config.getExtendedParams().has(key)) {
            return (T) config.getExtendedParams().opt(key);
        } else {
            return defaultValue;
        }
    }

    @Nullable
    @AnyThread
    public synchronized Object getValue(String key) {
        if (config != null && config.getExtendedParams().has(key)) {
            return config.getExtendedParams().opt(key);
        }
        return null;
    }

    @AnyThread
    public void verifyPurchase(String signedData, String signature) {
        //noinspection CheckResult
        apiClient.postInApp(signedData, signature, null);
    }

    @AnyThread
    public void verifyPurchase(final String signedData, final String signature, final PurchaseListener listener) {
        //noinspection CheckResult
        apiClient.postInApp(signedData, signature, new ApiClient.ResponseListener() {
            @Override
            public void onSuccess(ApiEndpoint endpoint, JSONObject json) {
                try {
                    boolean valid = json.getBoolean("valid");
                    listener.onPurchaseVerified(valid ? PurchaseState.VALID : PurchaseState.INVALID);
                } catch (JSONException e) {
                    AdsLogger.logError(LogCategory.HTTP, "Unable to get 'valid' boolean field", e);
                    listener.onPurchaseVerified(PurchaseState.FAILED);
                }
            }

            @Override
            public void onFailure(ApiEndpoint endpoint) {
                listener.onPurchaseVerified(PurchaseState.FAILED);
            }
        });
    }

    @Nullable
    @AnyThread
    public synchronized String getAbTestGroup(String groupName) {
        if (config != null) {
            return config.getAbGroup(groupName).getGroup();
        }
        return null;
    }

    @AnyThread
    public void setLocalValue(String groupName, String value) {
        experimentStore.putGroup(groupName, value);
    }

    /**
     * An empty or null ID means the getter is not ready yet. A ready ID is posted at once if the
     * client exists, and otherwise is parked in pendingAdjustId for initServer.
     */
    private final class AdjustIdSender extends PausableTimer {
        private final AdjustIdGetter adjustIdGetter;

        private AdjustIdSender(long interval, AdjustIdGetter adjustIdGetter, Looper looper) {
            super(interval, looper);
            this.adjustIdGetter = adjustIdGetter;
        }

        @Override
        protected boolean onTick(int numTicks, long elapsedTime) {
            boolean successSet = false;
            String adjustId = adjustIdGetter.getAdjustId();
            if (!TextUtils.isEmpty(adjustId)) {
                if (apiClient != null) {
                    AdsLogger.logInfo(LogCategory.SDK, "Adjust sending AdId");
                    //noinspection CheckResult
                    apiClient.postAdjustId(adjustId);
                } else {
                    pendingAdjustId = adjustId;
                }
                successSet = true;
            }
            return successSet;
        }
    }

    public interface ServerSetListener {

        void onServerName(String appName);
    }
}
