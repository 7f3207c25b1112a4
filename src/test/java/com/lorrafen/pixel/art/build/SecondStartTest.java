/*
 * Checks a start where consent is already on disk. The @Before method writes the terms preferences
 * file where the app's data folder will be, and the lazily created application finds it in
 * onCreate. The test then expects each consent log once, no terms dialog fragment, and an intent
 * for PixelMainActivity1.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The next start: with the answer stored by an earlier run, the app shows no dialog, reports
 * the consent and starts the Unity activity. The application is created lazily, so the answer is
 * stored in the app's own preferences before PixelApplication.onCreate reads them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SecondStartTest extends WithBackend {

    /**
     * The preferences file TermsPreferences left when the user accepted, in Android's format, in the
     * data folder Robolectric gives the app (package name + "-dataDir" in the test's temp folder).
     */
    @Before
    public void storeEarlierAnswer() throws Exception {
        // createIfNotExists gives the data folder's path; the preferences file is its name plus
        // .xml under shared_prefs.
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.lorrafen.pixel.art.build-dataDir")
                .resolve("shared_prefs/com.lorrafen.ads.TERMS_SETTINGS.xml");
        Files.createDirectories(prefs.getParent());
        // A map with one boolean entry is the XML form SharedPreferences reads back.
        Files.writeString(prefs, "<map><boolean name=\"terms_user_respond\" value=\"true\" /></map>");
    }

    @Test
    public void storedAnswerSkipsTheDialogAndStartsUnity() throws Exception {
        ActivityController<PixelMainActivity> launcher = AppHarness.launchApp();
        // One second of main looper time lets the work posted during launch run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, AppHarness.logged("My", "PixelApplication.onConsentTerms"));
        assertEquals(1, AppHarness.logged("My", "GDPR ConsentTerms"));
        // No fragment under the tag TermsDialog means no dialog was shown.
        assertNull(launcher.get().getFragmentManager().findFragmentByTag("TermsDialog"));
        Intent unity = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(PixelMainActivity1.class.getName(), unity.getComponent().getClassName());
    }
}
