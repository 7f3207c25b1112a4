/*
 * Holds a single process-wide AdSettings whose preferences name has the app version name appended,
 * so each app version gets its own preferences name.
 */
package com.lorrafen.ads.internal;

import android.content.Context;

public class VersionedAdSettings extends AdSettings {

    private static VersionedAdSettings instance;

    /**
     * The constructor is public, so instances can also be made outside init; those instances are
     * not stored in instance.
     */
    public VersionedAdSettings(Context context) {
        super(context);
    }

    public static void init(Context context) {
        // Only the first call creates the instance; later contexts are ignored.
        if (instance == null) {
            instance = new VersionedAdSettings(context);
        }
    }

    /**
     * Returns the instance created by {@link #init(Context)}, or null before it
     */
    public static VersionedAdSettings getInstance() {
        return instance;
    }

    /**
     * Example: version name 2.1 turns a base name into base_2.1.
     */
    @Override
    protected String getPreferencesName() {
        // Each app version name gives a distinct preferences name.
        return super.getPreferencesName() + "_" + DeviceUtils.getAppVersionName(context);
    }
}
