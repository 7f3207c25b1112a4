/*
 * Stores a cross-promo campaign in a private SharedPreferences file and decides when to show it.
 * saveConfig copies the fields of a JSON config into preferences and resets the show counter when
 * the promo id changes. It also downloads the referenced images into app-private files named by
 * toFileName. showWithDelay waits, then tryShow runs a chain of checks: dialog still attached,
 * same session, app installed, images cached, start session, show target, interval and
 * ViewCoordinator. If all pass, it persists the counters, builds a Bundle from the stored values
 * and adds a CrossPromoDialog. Event callbacks reach the shared CrossPromoTracker through
 * getInstance, so init must run before any event response arrives.
 */
package com.lorrafen.ads.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.lorrafen.ads.internal.activity.ActivityGuard;
import com.lorrafen.ads.internal.ui.CrossPromoDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Completable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Manage flow of showing dialog with full screen cross promo.
 */
public class CrossPromoManager implements Handler.Callback {
    /**
     * Callback interface for results
     */

    public interface ResultListener<T> {
        void onSuccess(T result);

        void onError(int code);
    }

    /**
     * Image download callback
     */
    public class ImageDownloadCallback implements Callback {
        /**
         * downloadImage hands ApiClient nothing but this callback, so the image URL travels with
         * this object.
         */
        private String url;
        /**
         * Cache file name from toFileName. isImageCached later probes this same name, so the two
         * must stay derived the same way.
         */
        private String fileName;
        private Context context;

        ImageDownloadCallback(Context context, String url, String fileName) {
            this.context = context;
            this.url = url;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Only logged; no file is written, so the image stays uncached and tryShow keeps
            // refusing until a later saveConfig starts the download again.
            AdsLogger.logError(LogCategory.CROSS_PROMO, "Failed to download image " + e.getLocalizedMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A non-2xx response is closed without writing a file, which has the same effect as a
            // failed download.
            if (!response.isSuccessful()) {
                response.close();
                return;
            }
            saveResponse(response);
        }

        private void saveResponse(Response response) {
            try {
                // Read before the file is opened, so a failed download leaves no file that would
                // count as cached.
                byte[] image = response.body().bytes();
                // MODE_PRIVATE replaces any existing file with this name rather than appending to
                // it.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    fos.write(image);
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                // Errors while reading or writing are printed and dropped, so the caller of the
                // download never learns of them.
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Event callback
     */
    public class EventCallback implements Callback {
        /**
         * The base class ignores both outcomes; createEventCallback supplies the subclass that
         * reports to the tracker.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            // Do nothing
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Do nothing
        }

        /**
         * Event kind given at construction, one of EVENT_WITH_CODE or EVENT_COMPLETE.
         */
        protected int eventType;

        public EventCallback(int eventType) {
            this.eventType = eventType;
        }
    }

    /**
     * Set by init. Until init runs, getInstance returns null and every event callback would fail
     * on it.
     */
    private static CrossPromoManager instance;
    private final CrossPromoTracker eventTracker;
    /**
     * Most recently created dialog. tryShow refuses a new show while this one is still added to a
     * fragment manager.
     */
    private CrossPromoDialog promoDialog;

    private static final int MAX_RETRIES = 5;

    /**
     * Message code that handleMessage turns into readyFlag.
     */
    private static final int MSG_READY = 401;

    /**
     * EVENT_WITH_CODE reports the HTTP status to the tracker, and EVENT_COMPLETE counts a click
     * when a response arrives.
     */
    public static final int EVENT_WITH_CODE = 1;
    public static final int EVENT_COMPLETE = 2;

    /**
     * Both session fields are reloaded at the start of every tryShow call, so they only hold
     * values from the latest attempt.
     */
    private int sessionNumber;
    private int lastShownSession;

    /**
     * All config values and counters live in this one preferences file; clearPrefs wipes all of
     * them together.
     */
    private final String PREFS_NAME = "promo_server";
    /**
     * Package-private so that ToastRunnable can use the application context.
     */
    Context context;
    private Application application;

    /**
     * Number of shows of the current promo id; saveConfig sets it back to 0 when the id changes.
     */
    public final String countShowKey = "c_count_show";
    /**
     * Promo id that the show counter was last reset for.
     */
    private final String lastPromoIdKey = "last_promo_id";
    /**
     * Session number of the last show, compared with AdSettings' total sessions to allow at most
     * one show per session.
     */
    private final String lastPromoSessionKey = "last_promo_session_number";

    public final String promoIdKey = "promo_id";
    /**
     * Config keys for the first allowed session, the session interval and the show target.
     */
    private final String sessionStartKey = "s_start";
    private final String sessionIntervalKey = "s_interval";
    private final String sessionCountKey = "s_count";

    /**
     * Each key names a JSON field and a preferences entry holding an image URL, and the same key
     * is used in the dialog Bundle.
     */
    public static final String imgUrlPortraitKey = "img_url_portrait";
    public static final String imgUrlLandscapeKey = "img_url_landscape";
    public static final String imgUrlCloseKey = "img_url_close";

    public static final String clickUrlKey = "click_url";
    public static final String impressionUrlKey = "impression_url";
    public static final String appPackageNameKey = "app_package_name";
    public static final String toolbarTitleKey = "toolbar_title";
    public static final String closeBtnAlignParentTopKey = "close_btn_alignParentTop";
    public static final String closeBtnAlignParentEndKey = "close_btn_alignParentEnd";
    public static final String closeBtnLayoutMarginKey = "close_btn_layout_margin";

    private static final long SHOW_TIMEOUT_MS = 20000;
    private String pendingPromoId;
    private boolean readyFlag;
    private final Handler messageHandler;
    /**
     * Order matters: tryShow puts index 0 as the close image, index 1 as portrait and index 2 as
     * landscape.
     */
    private String[] imageKeys = {imgUrlCloseKey, imgUrlPortraitKey, imgUrlLandscapeKey};
    private Handler mainHandler;

    private AtomicInteger eventCounter = new AtomicInteger(0);

    /**
     * Creates a manager for the given application.
     *
     * @param application Application
     */
    public CrossPromoManager(Application application) {
        this.application = application;
        this.context = application.getApplicationContext();
        this.eventTracker = new CrossPromoTracker();
        // Bound to the main looper with this object as callback, so handleMessage always runs on
        // the main thread.
        this.messageHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Init CrossPromoManager
     *
     * @param application Application
     */
    public static void init(Application application) {
        // Replaces any previous instance; the persisted config and counters survive because they
        // are read back from preferences.
        instance = new CrossPromoManager(application);
    }

    /**
     * Get CrossPromoManager instance
     *
     * @return CrossPromoManager instance
     */
    public static CrossPromoManager getInstance() {
        return instance;
    }

    /**
     * Get CrossPromoTracker instance
     *
     * @return CrossPromoTracker instance
     */
    public CrossPromoTracker getEventTracker() {
        return this.eventTracker;
    }

    /**
     * Start CrossPromo events
     */
    public void startEvents() {
        this.eventTracker.trackMissClick();
    }

    /**
     * Reset CrossPromo events
     */
    public void stopEvents() {
        this.eventTracker.resetClickState();
    }

    /**
     * Send event request to a provided url
     *
     * @param url Event request url
     */
    public void sendEvent(String url, int eventType) {
        // Without an ApiClient nothing is sent and the tracker is not updated.
        if (ApiClient.getInstance() == null)
            return;

        if (TextUtils.isEmpty(url)) {
            AdsLogger.logDebug(LogCategory.CROSS_PROMO, "Event " + eventType + " request url is null");
        }

        AdsLogger.logVerbose(LogCategory.CROSS_PROMO, "Event " + eventType + " request " + url);

        EventCallback callback = createEventCallback(eventType);
        ApiClient.getInstance().sendEventRequest(url, callback);
    }

    /**
     * Returns event callback
     *
     * @param eventType Event type for a request url
     * @return Event callback
     */
    private EventCallback createEventCallback(final int eventType) {
        // Reports through getInstance rather than this, so the result goes to whichever manager
        // init installed last.
        return new EventCallback(eventType) {
            @Override
            public void onFailure(Call call, IOException e) {
                AdsLogger.logError(LogCategory.HTTP, "==> event failed");
                // Only EVENT_WITH_CODE failures reach the tracker, as status 0 with the second
                // argument set to 1; EVENT_COMPLETE failures are only logged.
                if (eventType == EVENT_WITH_CODE) {
                    CrossPromoManager.getInstance().getEventTracker().trackStatus(0, 1);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AdsLogger.logDebug(LogCategory.HTTP, "==> event sent");
                // Any response counts, whatever its status. For example, a 404 on EVENT_WITH_CODE
                // records trackStatus(404, 0), and a 500 on EVENT_COMPLETE still records a click.
                switch (eventType) {
                    case EVENT_WITH_CODE:
                        CrossPromoManager.getInstance().getEventTracker().trackStatus(response.code(),
                                0);
                        break;
                    case EVENT_COMPLETE:
                        CrossPromoManager.getInstance().getEventTracker().trackClick();
                        break;
                }
            }
        };
    }

    /**
     * Send runnable task to main thread
     *
     * @param runnable Runnable task
     */
    private void postToMain(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // The main-thread Handler is created lazily on first use and then reused by both post
        // methods.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(runnable);
    }

    /**
     * Send runnable task to main thread with delay
     *
     * @param runnable     Runnable task
     * @param delayTimeout Delay time in millis
     */
    private void postToMainDelayed(Runnable runnable, int delayTimeout) {
        if (runnable == null) {
            return;
        }

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.postDelayed(runnable, delayTimeout);
    }

    /**
     * Returns true if activity is null, destroyed or finishing
     *
     * @param activity Activity
     * @return True if activity is dead
     */
    private boolean isActivityDead(Activity activity) {
        if (activity == null) {
            return true;
        }

        // isDestroyed exists only from API 17; on older devices only isFinishing is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return true;
        }

        if (activity.isFinishing()) {
            return true;
        }

        return false;
    }

    /**
     * Try to show promo with delay
     *
     * @param activity      Activity
     * @param delayTimeout Delay time in millis
     */
    public void showWithDelay(Activity activity, int delayTimeout) {
        // A negative delay is clamped to 0, so the show is attempted without waiting.
        if (delayTimeout < 0) {
            delayTimeout = 0;
        }

        // This check runs at call time; the activity's state when the delay ends is left to
        // ActivityGuard in tryShow.
        if (isActivityDead(activity)) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Activity is dead. Ignore show");
            return;
        }

        // Completable.timer emits on RxJava's computation scheduler by default, so tryShow and its
        // preference reads run there rather than on the main thread.
        Completable.timer(delayTimeout, TimeUnit.MILLISECONDS)
                .subscribe(() -> showPromo(activity));
    }

    /**
     * Show promo
     *
     * @param activity Activity
     */
    private void showPromo(Activity activity) throws Exception {
        tryShow(activity);
    }

    /**
     * Try to show promo. There are some restrictions:<p>
     * - Promo was already shown during this session<p>
     * - App from promo is already installed<p>
     * - Image is not downloaded yet<p>
     * - Session restrictions<p>
     * - Show targets<p>
     * - Another format is already shown<p>
     *
     * @param activity Activity
     */
    @SuppressLint("CheckResult")
    private void tryShow(Activity activity) {
        // A dialog that is still added blocks a second show, even from another activity.
        if (promoDialog != null && promoDialog.isAdded()) {
            AdsLogger.logError(LogCategory.CROSS_PROMO, "Cross promo already shown. Ignore show");
            return;
        }

        sessionNumber = AdSettings.getInstance().getTotalSessions();
        lastShownSession = getInt(lastPromoSessionKey, 0);

        // Example: with a stored last session of 7 and a current session of 7, the show is
        // skipped; session 8 passes this check.
        if (lastShownSession == sessionNumber) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Promo was shown during this session. Ignore show");
            return;
        }

        // Do not show if promo was shown during this session
        if (lastShownSession == sessionNumber) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Promo was shown during this session. Ignore show");
            return;
        }

        // Do not show if promo app is already installed
        String packageName = getString(appPackageNameKey, "");
        if (isPackageInstalled(packageName)) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "App already installed. Ignore show");
            return;
        }

        AdsLogger.logVerbose(LogCategory.CROSS_PROMO, "Preparing cross promo show");

        // Checking stops at the first missing file, because imagesCached must still be true to
        // look further. A key with no stored URL is skipped, so an absent image never blocks the
        // show.
        boolean imagesCached = true;
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i].length() > 0 && imagesCached == true) {
                String url = getString(imageKeys[i], "");
                if (url.length() > 0) {
                    String fileName = toFileName(url);
                    if (isImageCached(fileName) == false)
                        imagesCached = false;
                }
            }
        }

        // Do not show if images are not downloaded
        if (imagesCached == false) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Promo images not loaded. Ignore show");
            return;
        }

        // Missing values default to 0. With no s_count stored, countShow 0 >= count 0 already
        // holds, so nothing is shown until a config sets a positive target.
        int start = getInt(sessionStartKey, 0);
        int countShow = getInt(countShowKey, 0);
        int count = getInt(sessionCountKey, 0);
        int interval = getInt(sessionIntervalKey, 0);

        // An interval of 0 is treated as 1, which keeps the modulo below from dividing by zero and
        // lets every session pass.
        if (interval == 0)
            interval = 1;

        // Example: with s_start 3, session 2 is rejected and session 3 goes on to the next checks.
        if (sessionNumber < start) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Session number not satisfied " + start + ". Ignore show");
            return;
        }

        // Check count restriction
        if (countShow >= count) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Show target " + count + " reached. Ignore show");
            return;
        }

        // Check session interval
        if ((sessionNumber % interval) != 0) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Show only each " + interval + " time. Ignore show");
            return;
        }


        // Check restrictions
        if (ViewCoordinator.getInstance().isHidden() == false) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "ViewCoordinator. Has restriction. Ignore show");
            return;
        }

        // The counter and, below, the last-shown session are persisted before the dialog is added.
        // A show that later fails in onPromoReady or showDialog still uses up a show and blocks
        // the rest of the session.
        countShow++;
        putInt(countShowKey, countShow);
        AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Show: currentCountShow: " + countShow + " session: " + sessionNumber);

        // Images are passed as cache file names, the same names just checked by isImageCached, so
        // the dialog receives the files saved by ImageDownloadCallback.
        Bundle arguments = new Bundle();
        arguments.putString(promoIdKey, getString(promoIdKey, ""));
        arguments.putString(appPackageNameKey, getString(promoIdKey, ""));
        arguments.putInt(countShowKey, countShow);
        arguments.putString(imgUrlCloseKey, toFileName(getString(imageKeys[0], "")));
        arguments.putString(imgUrlPortraitKey, toFileName(getString(imageKeys[1], "")));
        arguments.putString(imgUrlLandscapeKey, toFileName(getString(imageKeys[2], "")));
        arguments.putString(clickUrlKey, getString(clickUrlKey, ""));
        arguments.putString(impressionUrlKey, getString(impressionUrlKey, ""));
        arguments.putString(appPackageNameKey, getString(appPackageNameKey, ""));
        arguments.putString(toolbarTitleKey, getString(toolbarTitleKey, ""));
        arguments.putString(closeBtnAlignParentTopKey, getString(closeBtnAlignParentTopKey, ""));
        arguments.putString(closeBtnAlignParentEndKey, getString(closeBtnAlignParentEndKey, ""));
        arguments.putString(closeBtnLayoutMarginKey, getString(closeBtnLayoutMarginKey, ""));

        AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Show cross promo");
        lastShownSession = sessionNumber;
        putInt(lastPromoSessionKey, lastShownSession);

        // The dialog is added only after ActivityGuard emits; an error from it is printed and no
        // dialog appears.
        ActivityGuard.isActive(activity)
                .subscribe(isActive -> onPromoReady(activity, arguments, isActive),
                        ThrowableExtension::printStackTrace);

        // The show is tracked right after subscribing, independent of when or whether the
        // asynchronous dialog step runs.
        this.eventTracker.trackShow();
    }

    private void onPromoReady(Activity activity, Bundle arguments, Boolean isActive) throws Exception {
        // Uses the platform android.app FragmentManager, matching the FragmentTransaction used in
        // showDialog.
        FragmentManager fragmentManager = activity.getFragmentManager();
        showDialog(fragmentManager, arguments);
    }

    /**
     * Show dialog
     *
     * @param fragmentManager FragmentManager
     * @param arguments       Dialog arguments
     */
    private void showDialog(FragmentManager fragmentManager, Bundle arguments) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // promoDialog is replaced before show, so the isAdded check in tryShow refers to this
        // newest dialog.
        promoDialog = new CrossPromoDialog();
        promoDialog.setArguments(arguments);
        try {
            // An IllegalStateException from show is printed and swallowed; the counters saved in
            // tryShow stay updated.
            promoDialog.show(ft, "CrossPromoDialog");
        } catch (IllegalStateException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Save config values.
     *
     * @param data       Config response
     */
    public void saveConfig(JSONObject data) {
        // Each field is committed as soon as it is read. An exception stops the rest of the config
        // from being saved but keeps the earlier fields.
        try {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Saving config response");

            if (data.has(promoIdKey)) {
                String oldPromoId = getString(lastPromoIdKey , "");
                String currentPromoId = data.get(promoIdKey).toString();

                putString(promoIdKey, currentPromoId);

                // If promoId changed or initiated -> reset count_show
                if (oldPromoId.equals("") || !oldPromoId.equals(currentPromoId)) {
                    AdsLogger.logInfo(LogCategory.CROSS_PROMO, "New PromoId = " + currentPromoId + ". Reset count_show");
                    putInt(countShowKey, 0);
                    putString(lastPromoIdKey, currentPromoId);
                }

            }

            // getString accepts the value as text, so "5" passes and is stored, while "5.5" or
            // "abc" is skipped and the old value stays.
            if (data.has(sessionStartKey) && isInteger(data.getString(sessionStartKey))) {
                putInt(sessionStartKey, data.getInt(sessionStartKey));
            }

            if (data.has(sessionIntervalKey) && isInteger(data.getString(sessionIntervalKey))) {
                putInt(sessionIntervalKey, data.getInt(sessionIntervalKey));
            }

            if (data.has(sessionCountKey) && isInteger(data.getString(sessionCountKey))) {
                putInt(sessionCountKey, Integer.parseInt(data.get(sessionCountKey).toString()));
            }

            // Absent fields keep their previously stored values, so a partial config only updates
            // what it contains.
            if (data.has(imgUrlPortraitKey))
                putString(imgUrlPortraitKey, data.getString(imgUrlPortraitKey));

            if (data.has(imgUrlLandscapeKey))
                putString(imgUrlLandscapeKey, data.getString(imgUrlLandscapeKey));

            if (data.has(imgUrlCloseKey))
                putString(imgUrlCloseKey, data.getString(imgUrlCloseKey));

            if (data.has(appPackageNameKey))
                putString(appPackageNameKey, data.getString(appPackageNameKey));

            if (data.has(clickUrlKey))
                putString(clickUrlKey, data.getString(clickUrlKey));

            if (data.has(impressionUrlKey))
                putString(impressionUrlKey, data.getString(impressionUrlKey));

            if (data.has(closeBtnAlignParentTopKey))
                putString(closeBtnAlignParentTopKey, data.getString(closeBtnAlignParentTopKey));

            if (data.has(closeBtnAlignParentEndKey))
                putString(closeBtnAlignParentEndKey, data.getString(closeBtnAlignParentEndKey));

            if (data.has(closeBtnLayoutMarginKey))
                putString(closeBtnLayoutMarginKey, data.getString(closeBtnLayoutMarginKey));

            if (data.has(toolbarTitleKey))
                putString(toolbarTitleKey, data.getString(toolbarTitleKey));

            // Only the URLs in this response are checked, and cached files are skipped. Names come
            // from the last path segment alone, so two URLs ending in the same segment under
            // different folders share one file.
            for (int i = 0; i < imageKeys.length; i++) {
                if (imageKeys[i].length() > 0) {
                    String url = data.optString(imageKeys[i]);
                    if (url.length() > 0) {
                        String fileName = toFileName(url);
                        if (isImageCached(fileName) == false) {
                            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Downloading cross promo image: " + url);
                            downloadImage(url, fileName);
                        }
                    }
                }
            }


        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // MSG_READY only sets readyFlag. Returning false lets the Handler also run its own
        // handleMessage.
        switch (msg.what) {
            case MSG_READY:
                readyFlag = true;
                break;
        }
        return false;
    }

    public String getPromoId() {
        return getString(promoIdKey, "");
    }

    public String getAppPackageName() {
        return getString(appPackageNameKey, "");
    }

    public int getCountShow() {
        return getInt(countShowKey, 0);
    }

    private void noop(String s) { }

    private void putString(String key, String value) {
        // Each put opens the preferences and commits synchronously, so saveConfig makes one disk
        // write per stored field.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getString(String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent.
        return prefs.getString(key, defaultValue);
    }

    private void putInt(String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private int getInt(String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public void clearPrefs() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Removes every stored config value and counter, but leaves the cached image files in
        // place.
        editor.clear();
        editor.commit();
    }

    public void downloadImage(String url, String name) {
        // When no ApiClient exists yet, nothing is downloaded and no error is reported.
        if (ApiClient.getInstance() != null) {
            ApiClient.getInstance().sendImageRequest(new ImageDownloadCallback(context, url, name));
        }
    }


    private boolean isImageCached(String fileName) {
        try {
            // A file counts as cached if it can be opened, whatever its size or content.
            context.openFileInput(fileName).close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Builds a cache file name from the Base64 of the url's last path segment, with '/' as '_'
    private String toFileName(String url) {
        String fileName = "";
        try {
            // For a URL with no path segment, getLastPathSegment returns null. The resulting
            // exception is caught and the empty string is returned.
            String lastPathSegment = Uri.parse(url).getLastPathSegment();
            // Base64.DEFAULT wraps lines and ends with a newline, which replaceAll removes. '/' is
            // swapped for '_' because openFileOutput rejects names containing path separators.
            fileName = Base64.encodeToString(lastPathSegment.getBytes("UTF-8"), Base64.DEFAULT)
                    .replaceAll("\\n", "").replace('/', '_');
        } catch (Exception e) {
        }
        return fileName;
    }

    /**
     * True only for text that Integer.parseInt accepts, such as "-3"; "3.0", "" and values beyond
     * the int range give false.
     */
    private boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        } catch (NullPointerException npe) {
            return false;
        }
        return true;
    }

    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any NameNotFoundException means the package is not installed, and the method returns
            // false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
