/*
 * Sends the SDK's requests to its backend over one shared OkHttp client. The first initialize call
 * creates the only instance, and getInstance returns it afterward. Most backend calls go through
 * sendApiRequest, which adds a fixed block of device and app fields and posts a multipart form to
 * the api.php URL, using the endpoint's path as the action field. Terms consent instead posts a
 * short set of fields to the terms URL through sendRequest. Request building runs on the client's
 * dispatcher executor, and replies on both paths are parsed by ResponseCallback into a JSON object
 * for the caller's ResponseListener.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to interact with server backend.
 */

public final class ApiClient {

    /**
     * Used for both the connect timeout and the read timeout.
     */
    private final static long CONNECT_TIMEOUT_SECONDS = 30;
    private final static long WRITE_TIMEOUT_SECONDS = 60;

    static final String BACKEND_PROPERTY = "ebads.backend";

    /**
     * Set by the first initialize and not replaced; it stays null until then.
     */
    private static ApiClient instance;

    private final Context context;
    private final OkHttpClient httpClient;
    private final HttpUrl apiUrl;
    private final HttpUrl termsUrl;
    private final String host;

    /**
     * Not final, because setOldUser can change it; each API request reads it when its runnable
     * runs, not when the request is queued.
     */
    private boolean isOldUser;

    public static ApiClient initialize(Context context, String appName, boolean isOldUser) {
        // Only the first call builds the client; later calls return that instance and ignore their
        // arguments, so a different appName has no effect.
        if (instance == null) {
            instance = new ApiClient(context, appName, isOldUser);
            AdsLogger.logInfo(LogCategory.SDK, "HttpClient initialized");
        }

        return instance;
    }

    public static ApiClient getInstance() {
        return instance;
    }

    private ApiClient(Context context, String appName, boolean isOldUser) {
        this.context = context;
        // For an appName of pixel the host is api-pixel-android.backend.example; getHost returns
        // this name even when pointAtBackend redirects the URLs.
        this.host = "api-" + appName + "-android.backend.example";
        this.apiUrl = pointAtBackend(new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .addPathSegment("api.php")
                .build());
        this.termsUrl = pointAtBackend(new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .addPathSegment("api.php")
                .addPathSegment("terms")
                .build());
        this.isOldUser = isOldUser;

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs one line per request and one per response, without headers or bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    /**
     * When the system property {@value #BACKEND_PROPERTY} is set (scheme, host and port, e.g.
     * http://127.0.0.1:8080), the url is pointed at that server; unset, it stays as it is.
     */
    static HttpUrl pointAtBackend(HttpUrl url) {
        // HttpUrl.parse returns null for an unset or unparsable value, and in that case the
        // original url is kept.
        HttpUrl backend = HttpUrl.parse(System.getProperty(BACKEND_PROPERTY, ""));
        if (backend == null) {
            return url;
        }
        return url.newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port()).build();
    }

    public String getHost() {
        return host;
    }

    private void execute(Runnable runnable) {
        // Runs on OkHttp's own dispatcher thread pool, which keeps request building and device
        // lookups off the caller's thread.
        httpClient.dispatcher().executorService().execute(runnable);
    }

    public void setOldUser(boolean isOldUser) {
        this.isOldUser = isOldUser;
    }

    /**
     * Posts params as given, without the device block; the runnable only builds and enqueues the
     * call, so the reply arrives later on an OkHttp thread.
     */
    private void sendRequest(final ApiEndpoint endpoint, final HttpUrl url, final Map<String, String> params, final ResponseListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        builder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(builder.build())
                        .build();

                AdsLogger.logDebug(LogCategory.HTTP, "==> " + endpoint  + " request");
                if (params != null) {
                    AdsLogger.logDebug(LogCategory.HTTP, "==> " + params);
                }

                // ResponseCallback starts its timer here, when the call is enqueued.
                httpClient.newCall(request).enqueue(new ResponseCallback(listener, endpoint));
            }
        });
    }

    private void sendApiRequest(final ApiEndpoint endpoint, final Map<String, String> params, final ResponseListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Times only the assembly of the request, which is logged below.
                long startTime = SystemClock.elapsedRealtime();

                // Device info is collected again for every request, on the executor thread.
                final DeviceInfo deviceInfo = new DeviceInfo(context);

                Map<String, String> fullParams;

                if (params == null) {
                    fullParams = new HashMap<>();
                } else {
                    // The params are copied so that the fields added below never change the
                    // caller's map.
                    fullParams = new HashMap<>(params);
                }

                // The fixed fields are put after the caller's, so a caller key with the same name,
                // such as locale, is overwritten. Every endpoint posts to the same apiUrl, and
                // action tells them apart: getConfig sends action=config.
                fullParams.put("action", endpoint.getPath());
                fullParams.put("source", "launch");
                fullParams.put("devicetype", deviceInfo.deviceType);
                fullParams.put("device_codename", deviceInfo.deviceCodename);
                fullParams.put("device_brand", deviceInfo.deviceBrand);
                fullParams.put("device_manufacturer", deviceInfo.deviceOEM);
                fullParams.put("device_model", deviceInfo.deviceModel);
                fullParams.put("resolution_app", deviceInfo.resolutionApp);
                fullParams.put("resolution_real", deviceInfo.resolutionReal);
                fullParams.put("platform", deviceInfo.platform);
                fullParams.put("os_version", deviceInfo.osVersion);
                fullParams.put("locale", deviceInfo.locale.toString());
                fullParams.put("google_ad_id", deviceInfo.googleAdId);
                fullParams.put("instance_id", deviceInfo.instanceId);
                fullParams.put("android_id", deviceInfo.androidId);
                fullParams.put("app_id", deviceInfo.appId);
                fullParams.put("app_version", deviceInfo.appVersion);
                fullParams.put("ads_version", deviceInfo.adsVersion);
                fullParams.put("limited_ad_tracking", String.valueOf(deviceInfo.limitedAdTracking));
                fullParams.put("utc_offset", String.valueOf(deviceInfo.timeZoneOffset));
                // Read at run time, so a setOldUser call made before this runnable runs is
                // reflected here.
                fullParams.put("is_old_user", isOldUser ? "1" : "0");
                // A fixed number, not a value taken from deviceInfo.
                fullParams.put("app_version_code", String.valueOf(18400));
                fullParams.put("device_density_code", deviceInfo.screenDensity);
                fullParams.put("device_density", deviceInfo.densityDpi);
                fullParams.put("sdk_version", String.valueOf(Build.VERSION.SDK_INT));

                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

                if (fullParams != null) {
                    for (Map.Entry<String, String> entry : fullParams.entrySet()) {
                        builder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }

                Request request = new Request.Builder()
                        .url(apiUrl)
                        .post(builder.build())
                        .build();

                AdsLogger.logDebug(LogCategory.HTTP, "==> " + endpoint  + " request");
                if (fullParams != null) {
                    AdsLogger.logDebug(LogCategory.HTTP, "==> " + fullParams);
                }

                // Upper-cases the action in the log line, so getConfig logs CONFIG.
                AdsLogger.logDebug(LogCategory.SDK, "Preparing request " + endpoint.getPath().toUpperCase() + " time: " + (SystemClock.elapsedRealtime() - startTime));

                // ResponseCallback handles timing and JSON parsing; with a null listener the
                // result is only logged.
                httpClient.newCall(request).enqueue(new ResponseCallback(listener, endpoint));
            }
        });
    }

    /**
     * Sends a plain GET to a full url from the caller, and the callback gets OkHttp's raw reply
     * with no JSON handling. Request.Builder.url throws IllegalArgumentException for a string that
     * is not an http or https URL, and that happens on the caller's thread.
     */
    public void sendEventRequest(String url, CrossPromoManager.EventCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        httpClient.newCall(request).enqueue(callback);
        AdsLogger.logDebug(LogCategory.HTTP, "==> event request: " + url);
    }

    /**
     * Goes through the executor twice: this runnable gathers the fields, and then sendRequest
     * queues another runnable to build and enqueue the call.
     */
    public void sendTermsConsent(final ResponseListener listener, final int pageCount, final String locale) {
        execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = new DeviceInfo(context);

                // Read when the runnable runs, so the date and the accepted flag match the
                // TermsManager state at that moment.
                String respondDate = TermsManager.getInstance().getRespondDate();

                Map<String, String> params = new HashMap<String, String>();
                params.put("google_ad_id", deviceInfo.googleAdId);
                params.put("instance_id", deviceInfo.instanceId);
                params.put("page_count", String.valueOf(pageCount));
                params.put("locale", locale);
                // Sends 1 when hasUserResponded is true, otherwise 0.
                params.put("terms_accepted", TermsManager.getInstance().hasUserResponded() ? "1" : "0");
                params.put("timestamp", respondDate);

                AdsLogger.logDebug(LogCategory.TERMS, "Terms consent on " + respondDate);

                sendRequest(ApiEndpoint.TERMS, termsUrl, params, listener);
            }
        });
    }

    public void getConfig(ResponseListener listener) {
        sendApiRequest(ApiEndpoint.GET_CONFIG, null, listener);
    }

    public void getCrossPromoConfig(ResponseListener listener) {
        sendApiRequest(ApiEndpoint.GET_CROSS_PROMO_CONFIG, null, listener);
    }

    /**
     * No listener is given, so the outcome is only logged.
     */
    public void postAdjustId(String adid) {
        Map<String, String> params = new ArrayMap<>();
        params.put("adid", adid);
        sendApiRequest(ApiEndpoint.POST_ADJUST_ID, params, null);
    }

    /**
     * The callback provides both the URL and the handling of the raw reply; no JSON parsing
     * happens here.
     */
    public void sendImageRequest(CrossPromoManager.ImageDownloadCallback callback) {
        Request request = new Request.Builder()
                .url(callback.getUrl())
                .get()
                .build();

        AdsLogger.logDebug(LogCategory.HTTP, "==> cross promo image request " + callback.getUrl());

        httpClient.newCall(request).enqueue(callback);
    }

    public void postInApp(String purchase, String skuDetails, ResponseListener listener) {
        Map<String, String> params = new ArrayMap<>();
        params.put("purchase", purchase);
        params.put("sku_details", skuDetails);
        sendApiRequest(ApiEndpoint.POST_IN_APP, params, listener);
    }

    public void postFirebaseConfig(String firebaseConfig, ResponseListener listener) {
        Map<String, String> params = new ArrayMap<>();
        params.put("firebase_config", firebaseConfig);
        sendApiRequest(ApiEndpoint.POST_FIREBASE_CONFIG, params, listener);
    }

    /**
     * Each key gets an ab_ prefix, so a group map of color to B is posted as ab_color=B; a null
     * map throws before anything is sent.
     */
    public void postAbGroups(Map<String, String> abGroups, ResponseListener listener) {
        Map<String, String> params = new ArrayMap<>();
        for (Map.Entry<String, String> entry : abGroups.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            params.put("ab_" + key, value);
        }
        sendApiRequest(ApiEndpoint.POST_AB_GROUPS, params, listener);
    }

    /**
     * Turns an OkHttp reply into a listener call. It runs on OkHttp's callback thread, so
     * listeners are not called on the main thread.
     */
    private static class ResponseCallback implements Callback {

        private final ResponseListener listener;
        private final ApiEndpoint endpoint;
        private final long startTime;

        private ResponseCallback(ResponseListener listener, ApiEndpoint endpoint) {
            this.listener = listener;
            this.endpoint = endpoint;
            // Taken when the call is enqueued, so the logged time covers both queueing and the
            // network round trip.
            this.startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Network errors, timeouts and cancellations arrive here.
            notifyFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // isSuccessful means a status from 200 to 299; any other code goes to the else branch.
            if (response.isSuccessful()) {
                AdsLogger.logDebug(LogCategory.SDK, "Request " + endpoint.getPath().toUpperCase() + " time: " + (SystemClock.elapsedRealtime() - startTime));

                ResponseBody responseBody = response.body();
                try {
                    // The body must be a single JSON object; an array or plain text raises
                    // JSONException and is reported as a failure.
                    JSONObject data = new JSONObject(responseBody.string());
                    notifySuccess(data);
                } catch (JSONException e) {
                    notifyFailure(e);
                } finally {
                    // Closed in finally, so the connection is released even when parsing fails.
                    responseBody.close();
                }
            } else {
                // Closed before reporting, since the body is never read on this path.
                response.close();
                notifyFailure(new Exception("Wrong HTTP status code: " + response.code()));
            }
        }

        private void notifySuccess(JSONObject data) {
            AdsLogger.logDebug(LogCategory.HTTP, "<== " + endpoint + " request ok");
            AdsLogger.logDebug(LogCategory.HTTP, "<== " + data);

            if (listener != null) {
                listener.onSuccess(endpoint, data);
            }
        }

        /**
         * The listener receives only the endpoint; the exception itself is only logged.
         */
        private void notifyFailure(Exception e) {
            AdsLogger.logError(LogCategory.HTTP, "<== " + endpoint + " request failed\n", e);

            if (listener != null) {
                listener.onFailure(endpoint);
            }
        }
    }

    /**
     * Called on an OkHttp thread; onFailure covers both transport errors and replies that are not
     * usable.
     */
    public interface ResponseListener {
        void onSuccess(ApiEndpoint endpoint, JSONObject data);
        void onFailure(ApiEndpoint endpoint);
    }
}
