/*
 * Shared helpers for the app tests. They give the device an ANDROID_ID, launch PixelMainActivity,
 * and find or accept the terms dialog. They also count log lines by tag and substring, copy the
 * backend data into a test folder, and wait for a condition. Each wait round drains the main
 * looper, then sleeps on the wall clock so that background threads can progress. Most other
 * helpers are built on waitFor, and launchApp always sets the ANDROID_ID first.
 */
package com.lorrafen.pixel.art.build;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.ui.TermsDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * What the tests share: the device's ANDROID_ID (a real device always has one), the app's start up
 * to an answer on the terms dialog, and a wait that keeps the main looper running while the SDK's
 * background work finishes.
 */
public final class AppHarness {

    /**
     * Only static members; never instantiated.
     */
    private AppHarness() {
    }

    /**
     * Launches PixelMainActivity and waits for the terms dialog.
     */
    public static TermsDialog startApp() throws Exception {
        // Waits for the dialog because it is added after setup rather than during it.
        return termsDialog(launchApp().get());
    }

    public static ActivityController<PixelMainActivity> launchApp() {
        // Must come before setup so that the activity and SDK startup find the id.
        giveDeviceAndroidId();
        return Robolectric.buildActivity(PixelMainActivity.class).setup();
    }

    public static TermsDialog termsDialog(Activity activity) throws Exception {
        // The fragment tag is TermsDialog's simple class name. waitFor keeps polling while the
        // lookup returns null.
        return waitFor(() -> (TermsDialog) activity.getFragmentManager()
                .findFragmentByTag(TermsDialog.class.getSimpleName()));
    }

    /**
     * Starts the app and accepts the terms on its dialog, which runs the SDK's main init.
     */
    public static ActivityController<PixelMainActivity> startAppAndAcceptTerms() throws Exception {
        ActivityController<PixelMainActivity> launcher = launchApp();
        // Clicking Accept on the dialog's own view answers the terms, as a user tap would.
        termsDialog(launcher.get()).getView().findViewById(R.id.btnAccept).performClick();
        return launcher;
    }

    /**
     * Sends the activity to the background for longer than a session lasts, then back.
     */
    public static void newSession(ActivityController<? extends Activity> activity) {
        activity.pause().stop();
        // Eleven seconds in the background is the gap the tests rely on to start a new session on
        // return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        activity.restart().resume();
    }

    /**
     * How many log lines of the tag contain the text.
     */
    public static long logged(String tag, String text) {
        // Each log line counts at most once, and text matches as a substring. Callers therefore
        // add a trailing ";" or the param map to avoid matching longer event names: for example,
        // "ad_banner_request;" does not match "ad_banner_impression;".
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    /**
     * Copies the backend replacement's data into the folder, for a test that changes it.
     */
    public static Path copyOfBackendData(File folder) throws IOException {
        // Resolved against the working directory of the test run.
        Path shipped = Paths.get("stubs/backend");
        Path data = folder.toPath().resolve("backend");
        // Files.walk lists a directory before its contents and starts with the root. Files.copy on
        // a directory creates an empty one, so every target folder exists before its files are
        // copied. Without REPLACE_EXISTING, copying into a folder that already holds backend/
        // throws. The try block closes the walk stream.
        try (Stream<Path> files = Files.walk(shipped)) {
            // A Stream is not Iterable, so its iterator method reference is cast to one for the
            // for-each loop.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(shipped.relativize(file).toString()));
            }
        }
        return data;
    }

    public static void giveDeviceAndroidId() {
        // Fixed value, written to the Robolectric settings provider for this application.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c2a1b9e8d7c6a");
    }

    /**
     * Runs the main looper until the value is non-null and not false; fails after ten seconds.
     */
    public static <T> T waitFor(Callable<T> value) throws Exception {
        // The ten-second limit uses the wall clock, which the looper's idle calls do not advance.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // idle runs tasks already due on the main looper without moving its clock. Tasks
            // delayed into the future need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            // A Boolean false counts as not yet. Any other non-null result is returned to the
            // caller, which is how waitFor doubles as a fetch.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            // Gives SDK background threads time to post their results before the next round.
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting");
    }
}
