package com.lorrafen.pixel.art.build;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * What the tests share: the device's ANDROID_ID (a real device always has one) and a wait that keeps
 * the main looper running while the SDK's background work finishes.
 */
public final class AppHarness {

    private AppHarness() {
    }

    public static void giveDeviceAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c2a1b9e8d7c6a");
    }

    /**
     * Runs the main looper until the value is non-null and not false; fails after ten seconds.
     */
    public static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting");
    }
}
