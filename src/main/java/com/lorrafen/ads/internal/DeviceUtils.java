/*
 * Collects device, display, network, app and advertising facts for the SDK, each read on demand
 * from the Context's system services, its resources or the platform. The advertising-id methods
 * share one static cache. getAdInfo fills that cache with a blocking Play Services call, and the
 * fetch variants call getAdInfo first. getGoogleAdId and isAdTrackingLimited only read whatever is
 * already cached. getAdInfoRx wraps the blocking call so that it runs on the io scheduler and
 * delivers its result on the main thread.
 */
package com.lorrafen.ads.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.WorkerThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.rx.RxTransformers;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.iid.InstanceID;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

/**
 * Utility class for device info
 */
public final class DeviceUtils {

    /**
     * Set by the first successful getAdInfo call and never cleared, so later calls reuse that id
     * and limit-tracking flag for the life of the process; it is null until then.
     */
    private static AdvertisingIdClient.Info cachedAdInfo;

    private DeviceUtils() {}

    /**
     * The raw offset leaves out daylight saving time. Milliseconds become fractional hours, e.g.
     * 19800000 ms / 3600000 = 5.5, and -18000000 ms gives -5.0.
     */
    public static float getTimeZoneOffsetHours() {
        int offset = TimeZone.getDefault().getRawOffset();
        return offset / (1000 * 60 * 60.0f);
    }

    /**
     * Display.getSize can leave out areas such as system bars; getRealScreenSize reports the full
     * panel.
     */
    public static String getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x + "x" + size.y;
    }

    public static String getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        // getRealSize exists only from API 17; below that the Point keeps its zero defaults and
        // the result is "0x0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realSize);
        }
        return realSize.x + "x" + realSize.y;
    }

    public static int getDensityDpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * Only exact densityDpi values map to a bucket; an in-between value such as 420 falls through
     * to "Unknown".
     */
    public static String getDensityBucket(Context context) {
        switch (getDensityDpi(context)) {
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_TV:
                return "TV";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHDPI";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "XXXHDPI";
            default:
                return "Unknown";
        }
    }

    /**
     * Scans the running app processes for the entry whose pid equals this process's pid, and
     * returns the empty string if none matches.
     */
    public static String getCurrentProcessName(Context context) {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    public static Single<AdvertisingIdClient.Info> getAdInfoRx(Context context){
        AdsLogger.logDebug(LogCategory.SDK, "DeviceUtils. init getAdInfoRx");
        // appContext is the same object as context because it comes from Single.just(context).
        // compose subscribes on the io scheduler, so the blocking lookup in getAdInfo runs off the
        // main thread, and the value or the error is observed on the main thread.
        return Single.just(context)
                .flatMap(appContext -> fetchAdInfoSingle(context, appContext))
                .compose(RxTransformers.ioToMainSingle());
    }

    /**
     * Turns a null result from getAdInfo into an error, so subscribers get onError instead of a
     * null value, which an RxJava 2 Single cannot emit.
     */
    private static SingleSource fetchAdInfoSingle(final Context context, final Context appContext) throws Exception {
        AdvertisingIdClient.Info adInfo = getAdInfo(context);
        return adInfo == null
                ? Single.error(new Throwable("AdvertisingIdClient.Info is null"))
                : Single.just(adInfo);
    }

    //Should be called in a separate thread
    public static AdvertisingIdClient.Info getAdInfo(Context context) {
        // The Play Services lookup runs only while the cache is empty, and its elapsed time is
        // logged. On the caught exceptions the cache keeps its previous value, so null is returned
        // if no lookup has succeeded yet.
        try {
            final long startTime = SystemClock.elapsedRealtime();
            if (cachedAdInfo == null) {
                cachedAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
            AdsLogger.logDebug(LogCategory.SDK, "DeviceUtils. GoogleAdId: " + cachedAdInfo.getId() + " LAT " + cachedAdInfo.isLimitAdTrackingEnabled() + " time: " + (SystemClock.elapsedRealtime() - startTime));
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
        }
        return cachedAdInfo;
    }

    /**
     * Reads only the cache without fetching, so it returns the empty string until getAdInfo or
     * fetchAdId has succeeded once.
     */
    public static String getGoogleAdId() {
        String googleAdId = cachedAdInfo != null ? cachedAdInfo.getId() : "";
        AdsLogger.logDebug(LogCategory.SDK, "DeviceUtils. GoogleAdId " + (TextUtils.isEmpty(googleAdId) ? "not available" : "available"));
        return googleAdId;
    }

    @WorkerThread
    public static String fetchAdId(Context context) {
        // Called to fill the cache; the id is then read back from the field, which gives the empty
        // string when the lookup failed.
        getAdInfo(context);
        return cachedAdInfo != null ? cachedAdInfo.getId() : "";
    }

    /**
     * Cache-only counterpart of fetchAdTrackingLimited. It returns false both when tracking is not
     * limited and when nothing has been fetched yet.
     */
    public static boolean isAdTrackingLimited() {
        return cachedAdInfo != null && cachedAdInfo.isLimitAdTrackingEnabled();
    }

    @WorkerThread
    public static boolean fetchAdTrackingLimited(Context context) {
        getAdInfo(context);
        return cachedAdInfo != null && cachedAdInfo.isLimitAdTrackingEnabled();
    }

    /**
     * Returns the empty string for a null context or a null InstanceID; otherwise getInstance is
     * called a second time to read the id.
     */
    public static String getInstanceId(Context context) {
        if (context == null) {
            return "";
        } else if (InstanceID.getInstance(context) == null) {
            return "";
        } else {
            return InstanceID.getInstance(context).getId();
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Falls back to "unknown" only when the package lookup throws NameNotFoundException; a null
     * versionName in the package info is returned as is.
     */
    public static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    public static String getOrientationName(Context context) {
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "port";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "land";
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                return "undef";
        }
    }

    /**
     * The physical length of each axis is its pixel count divided by that axis's dots per inch,
     * and Pythagoras combines the two. For example, 1080x1920 at 480 dpi both ways gives 2.25 and
     * 4 inches, so sqrt(5.0625 + 16) ≈ 4.59.
     */
    public static float getScreenDiagonalInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        return (float) Math.sqrt((width / xdpi) * (width / xdpi)
                + (height / ydpi) * (height / ydpi));
    }

    /**
     * Returns null, not an empty string, when the connectivity service or an active network is
     * missing.
     */
    public static String getActiveNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null ? activeNetworkInfo.getTypeName() : null;
    }

    /**
     * A network that is still connecting also counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The value comes from a resource, so it follows whatever resource qualifiers match the
     * current configuration; isTablet works the same way.
     */
    public static String getDeviceType(Context context) {
        return context.getString(R.string.device_type);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Returns the empty string when no telephony service is available.
     */
    public static String getSimCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return "";
        return telephonyManager.getSimCountryIso();
    }
}
