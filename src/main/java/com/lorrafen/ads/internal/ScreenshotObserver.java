/*
 * Watches the external MediaStore images collection while the app is in the foreground and reports
 * each new screenshot as an analytics event and to registered listeners. install creates a single
 * instance and hooks it into AppBackgroundHandler, which starts observing on foreground and stops
 * on background; adding a listener also starts observing. Change callbacks arrive on a dedicated
 * HandlerThread, where the changed row is queried and checked by name and path, and matches are
 * posted to the main thread. Without storage permission any change under the images URI is
 * reported without details.
 */
package com.lorrafen.ads.internal;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.lorrafen.ads.internal.AnalyticsEvent.ad_screenshot_taken;
import static com.lorrafen.ads.internal.LogCategory.APP;
import static com.lorrafen.ads.internal.LogCategory.SDK;

public class ScreenshotObserver implements AppBackgroundHandler.AppBackgroundListener {

    /**
     * Set only by install; getInstance returns null before that.
     */
    private static ScreenshotObserver instance;

    /**
     * Created on first addListener; notifyListeners skips when it is still null.
     */
    private List<ScreenshotListener> listeners;

    /**
     * The application context, used only for the storage permission check.
     */
    private WeakReference<Context> contextRef;

    private ScreenshotContentObserver observer;
    private ContentResolver resolver;
    private HandlerThread observerThread;
    private Handler observerHandler;

    /**
     * Together these keep startObserving from registering the observer twice.
     */
    private boolean isRegistering;
    private boolean isRegistered;

    /**
     * Creates the screenshot observer and attaches it to the app background handler
     */
    public static void install(Application app) {
        if (app == null) {
            return;
        }
        // Only the first install creates the instance; if AppBackgroundHandler is missing, the
        // instance stays created but unattached and later installs do nothing.
        if (instance == null) {
            instance = new ScreenshotObserver(app);
            if (AppBackgroundHandler.getInstance() == null) {
                AdsLogger.logError(SDK, "ScreenShotManager. Failed to attach listener. AppBackgroundHandler not initialized");
                return;
            }
            AppBackgroundHandler.getInstance().addListener(instance);
            AdsLogger.logInfo(SDK, "ScreenShotManager initialized");
        }
    }

    public static ScreenshotObserver getInstance() {
        return instance;
    }

    public ScreenshotObserver(Application app) {
        contextRef = new WeakReference<>(app.getApplicationContext());
        // Observer callbacks run on this thread, so the MediaStore query stays off the main
        // thread.
        observerThread = new HandlerThread("EBScreenshotObserver");
        observerThread.start();
        observerHandler = new Handler(observerThread.getLooper());
        observer = new ScreenshotContentObserver(observerHandler);
        resolver = app.getContentResolver();
    }

    @Override
    public void onAppBackground() {
        stopObserving();
    }

    @Override
    public void onAppForeground() {
        startObserving();
    }

    //region Observing
    public void startObserving() {
        if (!canStartObserving()) {
            return;
        }
        isRegistering = true;
        try {
            // Descendant notifications are on, so changes to single image URIs under the
            // collection are delivered.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true, observer);
            AdsLogger.logInfo(APP, "Screenshots observer registered");
            isRegistering = false;
            isRegistered = true;
        } catch (Exception e) {
            isRegistering = false;
            isRegistered = false;
            e.printStackTrace();
        }
    }

    public void stopObserving() {
        if (resolver == null) {
            isRegistered = false;
            return;
        }
        resolver.unregisterContentObserver(observer);
        AdsLogger.logInfo(APP, "Screenshots observer unregistered");
        isRegistered = false;
    }

    private boolean canStartObserving() {
        return !(isRegistered || isRegistering);
    }
    //endregion

    private void onScreenshotDetected(final Screenshot screenshot) {
        // Hands the event to the main thread, so logging and listeners run there rather than on
        // the observer thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatchScreenshotEvent();
                // Listeners get no arguments, so a null screenshot from the no-permission path
                // never reaches them.
                notifyListeners(screenshot);
            }
        });
    }

    private void dispatchScreenshotEvent() {
        AdsLogger.logInfo(APP, "New screenshot");
        CommonLogger.logSimpleEvent(ad_screenshot_taken);
    }

    private void notifyListeners(Screenshot screenshot) {
        if (listeners == null) {
            return;
        }
        for (ScreenshotListener listener : listeners) {
            listener.onScreenshot();
        }
    }

    //region Listeners
    public void addListener(ScreenshotListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // A listener already in the list is not added twice.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // No-op when the observer is already registered.
        startObserving();
    }

    public void removeListener(ScreenshotListener listener) {
        if (listeners == null) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        // Stops observing once the list is empty, including when the removed listener was not in
        // it.
        if (listeners.isEmpty()) {
            stopObserving();
        }
    }

    /**
     * Only empties the list; the observer stays registered until removeListener or backgrounding
     * stops it.
     */
    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }
    //endregion

    //region Screenshot
    public class Screenshot {

        private long id;

        private String name;

        private String path;

        public Screenshot(long id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }
    //endregion

    //region Observer
    private class ScreenshotContentObserver extends ContentObserver {

        private final String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA
        };

        /**
         * Compared with the lower-cased display name, so "Screenshot_1.png" matches.
         */
        private final String namePrefix = "screenshot";
        /**
         * Compared with the lower-cased path, so a path such as "Pictures/Screenshots/a.png"
         * matches, but a folder named "screenshots" at the path's end with no slash does not.
         */
        private final String pathSegment = "screenshots/";

        private final String imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

        public ScreenshotContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Detection happens only in the two-argument version below.
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A prefix test, so any URI under the images collection passes, including the
            // collection URI itself.
            if (isScreenshotUri(uri)) {
                if (hasStoragePermission()) {
                    handleChange(uri);
                } else {
                    onScreenshotDetected(null);
                }
            }
        }

        private boolean isScreenshotUri(Uri uri) {
            return uri.toString().startsWith(imagesUri);
        }

        private void handleChange(Uri uri) {
            Cursor cursor = null;
            try {
                // Only the first row returned for the changed URI is read.
                cursor = resolver.query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Screenshot screenshot = readScreenshot(cursor);
                    if (screenshot == null) {
                        // A row that fails the name or path check is not reported.
                        return;
                    }
                    onScreenshotDetected(screenshot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private Screenshot readScreenshot(Cursor cursor) {
            long sId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            String sName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
            String sPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            // Both the folder test and the name test must pass.
            if (isInScreenshotsFolder(sPath) && isScreenshotName(sName)) {
                return new Screenshot(sId, sName, sPath);
            }
            return null;
        }

        private boolean hasStoragePermission() {
            // A cleared context reference counts as no permission, so the change is still
            // reported, without details.
            return contextRef != null && contextRef.get() != null
                    && ActivityCompat.checkSelfPermission(contextRef.get(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        private boolean isScreenshotName(String fileName) {
            return fileName.toLowerCase().startsWith(namePrefix);
        }

        private boolean isInScreenshotsFolder(String filePath) {
            return filePath.toLowerCase().contains(pathSegment);
        }
    }
    //endregion

    //region Interfaces
    public interface ScreenshotListener {

        void onScreenshot();
    }
    //endregion
}
