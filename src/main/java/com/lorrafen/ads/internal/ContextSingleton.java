package com.lorrafen.ads.internal;

import android.content.Context;

public class ContextSingleton extends AdSettings {

    private static ContextSingleton instance;

    public ContextSingleton(Context context) {
        super(context);
    }

    public static void init2(Context context) {
        // Only the first call creates the instance; later contexts are ignored.
        if (instance == null) {
            instance = new ContextSingleton(context);
        }
    }

    /**
     * Returns the instance created by {@link #init2(Context)}, or null before it
     */
    public static ContextSingleton loadConfigJson() {
        return instance;
    }

    @Override
    protected String getPreferencesName() {
        // Each app version name gives a distinct preferences name.
        return super.getPreferencesName() + "_" + DeviceUtils.getAppVersionName(context);
    }
}
