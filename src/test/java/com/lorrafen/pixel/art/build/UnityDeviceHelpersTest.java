/*
 * One test starts the app, accepts the terms and builds PixelMainActivity1. It then calls the
 * static helpers, none of which takes a context. It checks their effects through Robolectric
 * shadows, the "Firebase" log tag and the requests the backend replacement recorded. Every step
 * shares that one app and activity, so order matters: the permission is checked before and after
 * it is granted, and the vibrator's duration is read right after each call.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.gson.JsonSyntaxException;
import com.my.FirebaseWrapper;
import com.my.LorraFenHelper;
import com.my.PermissionsController;
import com.my.SystemTool;
import com.my.VibroController;
import com.prinedex.ScreenTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Collections;
import java.util.Locale;

/**
 * The device helpers Unity calls with its activity current (Firebase events, Adjust
 * tokens, the write permission, device ids, vibration, screen settings). One app start serves
 * them all, as the SDK starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityDeviceHelpersTest extends WithBackend {

    /**
     * Returns the first "Firebase" log line whose text starts with "event <name> ", or null if
     * there is none. The trailing space stops a name from matching a longer name that starts with
     * it. If an event were logged twice, the earlier line would win.
     */
    private static String firebaseEvent(String name) {
        return ShadowLog.getLogsForTag("Firebase").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("event " + name + " ")).findFirst().orElse(null);
    }

    /**
     * The xhdpi qualifier is 320 dpi, twice the 160 dpi baseline, which is why the screen density
     * checked near the end is exactly 2.0.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void helpersAnswerUnityFromItsActivity() throws Exception {
        // The helpers take no context, so they act on the app started here and on the activity
        // built next. The permission request is later read from that activity's shadow.
        AppHarness.startAppAndAcceptTerms();
        Activity unity = Robolectric.buildActivity(PixelMainActivity1.class).setup().get();

        // Both forms reach Firebase; JSON numbers arrive as doubles, nested values are
        // left out, and text that does not parse throws before anything is sent.
        FirebaseWrapper.SendEventToFirebase("level_done", Collections.singletonMap("level", "3"));
        // The map form is logged with its value as given, the text "3" with no conversion.
        assertTrue(firebaseEvent("level_done").contains("level=3"));
        FirebaseWrapper.SendEventToFirebase("level_json",
                "{\"level\":3,\"name\":\"forest\",\"won\":true,\"boss\":{}}");
        String json = firebaseEvent("level_json");
        assertTrue(json.contains("level=3.0") && json.contains("name=forest") && json.contains("won=true"));
        assertFalse(json.contains("boss"));
        // If parsing does not throw, this AssertionError is raised. It is not a
        // JsonSyntaxException, so it escapes the catch and fails the test.
        try {
            FirebaseWrapper.SendEventToFirebase("level_bad", "{level");
            throw new AssertionError("Malformed JSON was accepted");
        } catch (JsonSyntaxException expected) {
            assertNull(firebaseEvent("level_bad"));
        }

        // Either build loads the release table.
        LorraFenHelper.InitTokens(false);
        assertEquals("n12f0f", LorraFenHelper.GetToken("ad_banner_impression"));
        LorraFenHelper.InitTokens(true);
        assertEquals("uuys97", LorraFenHelper.GetToken("ad_ping_10_min"));
        // An event name missing from the table gives null rather than an empty token.
        assertNull(LorraFenHelper.GetToken("no_such_event"));

        // The permission as granted, and the request with code 1.
        assertFalse(PermissionsController.CheckWritePermission());
        // Robolectric grants no permission until told to, which is why the check above is false.
        // The grant is made on the application's shadow, where the helper's check sees it.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionsController.CheckWritePermission());
        // The request is recorded even though the permission is already granted. It lands on the
        // activity's shadow as the last requested permission.
        PermissionsController.RequestWritePermission();
        ShadowActivity.PermissionsRequest request = shadowOf(unity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The ids Unity reads are those the SDK reports to its server.
        SystemTool tool = new SystemTool();
        // getLastRequest gives null until a "config" action has reached the backend, so both
        // values are read through AppHarness.waitFor. The SDK's adid must equal the google_ad_id
        // field of that request.
        String adid = AppHarness.waitFor(tool::GetAdid);
        String device = AppHarness.waitFor(() -> backend.getLastRequest("config")).get("google_ad_id");
        assertEquals(device, adid);
        // No wait is needed here, because the config request already arrived above.
        assertEquals(backend.getLastRequest("config").get("instance_id"), tool.GetInstanceId());
        assertEquals("5f3c2a1b9e8d7c6a", tool.GetAndroidId());
        // Locale.setDefault changes the JVM default for the rest of this run. "de_DE" is what
        // Locale.toString gives for GERMANY.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("de_DE", tool.GetLocale());
        // The install time is in milliseconds. Noon UTC keeps the same calendar day in every zone
        // west of UTC+12, so the expected day holds whatever zone formats it.
        shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName())
                .firstInstallTime = 1710504000000L; // 2024-03-15 12:00 UTC
        assertEquals("2024-03-15", tool.GetInstallDate());

        // A short pulse for right, a longer one for wrong.
        ShadowVibrator vibrator = shadowOf((Vibrator) unity.getSystemService(Context.VIBRATOR_SERVICE));
        // getMilliseconds reports only the last vibrate call, so each duration must be read
        // straight after its call: 25 after right, then 50 after wrong.
        assertTrue(VibroController.IsVibroAvailable());
        VibroController.PlayVibroRight();
        assertEquals(25, vibrator.getMilliseconds());
        VibroController.PlayVibroWrong();
        assertEquals(50, vibrator.getMilliseconds());
        // The same vibrator service is switched to report no vibrator, so IsVibroAvailable answers
        // from the device at call time.
        vibrator.setHasVibrator(false);
        assertFalse(VibroController.IsVibroAvailable());

        // The density of the xhdpi screen, auto-rotation unset, then on.
        assertEquals(2.0f, ScreenTools.getScreenDensity(), 0f);
        // This starts false because ACCELEROMETER_ROTATION has not been written yet.
        assertFalse(ScreenTools.getEnableAutoRotation());
        // The setting is written through the activity's resolver; the next read takes 1 as on.
        Settings.System.putInt(unity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(ScreenTools.getEnableAutoRotation());
    }
}
