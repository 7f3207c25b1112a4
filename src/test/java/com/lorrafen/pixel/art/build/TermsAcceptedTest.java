package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.AppBackgroundHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Accepting the terms stores the answer, runs the SDK's main init and starts the Unity
 * activity once with the launch link, which Unity gets once.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsAcceptedTest extends WithBackend {

    @Test
    public void acceptStartsUnityOnceWithTheLaunchLink() throws Exception {
        AppHarness.giveDeviceAndroidId();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("pixelart://open/42"));
        // setup runs create, start and resume, so the terms dialog is already showing when it is
        // looked up.
        ActivityController<PixelMainActivity> launcher = Robolectric.buildActivity(PixelMainActivity.class, launch).setup();
        AppHarness.termsDialog(launcher.get()).getView().findViewById(R.id.btnAccept).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(EBAds.isTermsConsented());
        assertEquals(1, AppHarness.logged("EBAds", "AD module is successfully initialized."));
        // Both requests are sent after init, so the test polls until each has arrived.
        AppHarness.waitFor(() -> backend.getLastRequest("config") != null && backend.getLastRequest("promo") != null);
        Intent unity = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(PixelMainActivity1.class.getName(), unity.getComponent().getClassName());
        // A second getNextStartedActivity gives null, so only one activity was started.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());

        // Unity starts before the launcher stops, and stays the SDK's started activity.
        launcher.pause();
        ActivityController<PixelMainActivity1> game = Robolectric.buildActivity(PixelMainActivity1.class, unity).setup();
        launcher.stop();
        assertSame(game.get(), AppBackgroundHandler.getInstance().getStartedActivity());
        // A further pause and resume still leaves the link logged once, so resumes do not pass it
        // again.
        game.pause().resume();
        assertEquals(1, AppHarness.logged("Unity", "MainManager.OnOpenWithUrl(pixelart://open/42)"));
    }
}
