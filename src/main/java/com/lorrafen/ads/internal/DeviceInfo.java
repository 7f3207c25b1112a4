/*
 * Collects device, screen, OS, locale, advertising and app identifiers once, at construction, into
 * final fields that later code reads directly. Most values come from DeviceUtils and Build, so
 * each instance is a snapshot. The constructor is meant for a worker thread and logs how long the
 * collection took. toString renders most fields as a single line for logging.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;

import java.util.Locale;

/**
 * Fields are package-private and final, so other classes in this package read them directly and
 * none can change after construction.
 */
final class DeviceInfo {

    private static final String ANDROID_PLATFORM = "android";

    final String deviceType;

    final String deviceCodename;

    final String deviceBrand;

    final String deviceOEM;

    final String deviceModel;

    final String resolutionApp;

    final String resolutionReal;

    final String screenDensity;

    final String densityDpi;

    final String platform;

    final String osVersion;

    final Locale locale;

    final float timeZoneOffset;

    final String googleAdId;

    final boolean limitedAdTracking;

    final String instanceId;

    final String androidId;

    final String appId;

    final String appVersion;

    final String adsVersion;

    @WorkerThread
    DeviceInfo(final Context context) {
        // Start of a timing measurement; elapsedRealtime is monotonic, so the logged total is not
        // affected by clock changes.
        long start = SystemClock.elapsedRealtime();

        this.deviceType = DeviceUtils.getDeviceType(context);
        this.deviceCodename = Build.DEVICE;
        this.deviceBrand = Build.BRAND;
        this.deviceOEM = Build.MANUFACTURER;
        this.deviceModel = Build.MODEL;
        this.resolutionApp = DeviceUtils.getScreenSize(context);
        this.resolutionReal = DeviceUtils.getRealScreenSize(context);
        this.screenDensity = DeviceUtils.getDensityBucket(context);
        this.densityDpi = String.valueOf(DeviceUtils.getDensityDpi(context));
        // Always "android" for this class.
        this.platform = ANDROID_PLATFORM;
        this.osVersion = Build.VERSION.RELEASE;
        // The default locale at construction time; a later locale change is not reflected in this
        // instance.
        this.locale = Locale.getDefault();
        // Stored as a float, so the offset in hours can hold a fractional value.
        this.timeZoneOffset = DeviceUtils.getTimeZoneOffsetHours();
        this.googleAdId = DeviceUtils.getGoogleAdId();
        this.limitedAdTracking = DeviceUtils.isAdTrackingLimited();
        this.instanceId = DeviceUtils.getInstanceId(context);
        this.androidId = DeviceUtils.getAndroidId(context);
        this.appId = DeviceUtils.getPackageName(context);
        this.appVersion = DeviceUtils.getAppVersionName(context);
        // Ads library version, fixed in code rather than read from the app.
        this.adsVersion = "1.7.14";

        // Total milliseconds spent collecting, written to the SDK debug log.
        long total = SystemClock.elapsedRealtime() - start;
        AdsLogger.logDebug(LogCategory.SDK, "DeviceUtils. total time " + total);
    }

    @Override
    public String toString() {
        // screenDensity and densityDpi are left out of this string.
        return "{" +
                "deviceType='" + deviceType + '\'' +
                ", deviceCodename='" + deviceCodename + '\'' +
                ", deviceBrand='" + deviceBrand + '\'' +
                ", deviceOEM='" + deviceOEM + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", resolutionApp='" + resolutionApp + '\'' +
                ", resolutionReal='" + resolutionReal + '\'' +
                ", platform='" + platform + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", locale=" + locale +
                ", timeZoneOffset=" + timeZoneOffset +
                ", googleAdId='" + googleAdId + '\'' +
                ", limitedAdTracking=" + limitedAdTracking +
                ", instanceId='" + instanceId + '\'' +
                ", androidId='" + androidId + '\'' +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", adsVersion='" + adsVersion + '\'' +
                '}';
    }
}
