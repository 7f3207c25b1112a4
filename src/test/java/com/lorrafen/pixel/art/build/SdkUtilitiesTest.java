/*
 * Checks small SDK entry points around the terms answer. Accepting in the dialog sets consent and
 * the app context, and the debug terms dialog opens a fresh dialog even after an answer. The
 * wrapper's mute call reaches the ads router's static flag.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.ui.TermsDialog;
import com.mopub.mobileads.GooglePlayAdsRouter;
import com.my.LorraFenWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK's small entry points around the terms answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkUtilitiesTest extends WithBackend {

    @Test
    public void consentAppContextDebugDialogAndMute() throws Exception {
        ActivityController<PixelMainActivity> launcher = AppHarness.launchApp();
        assertFalse(EBAds.isTermsConsented());
        TermsDialog dialog = AppHarness.termsDialog(launcher.get());
        dialog.getView().findViewById(R.id.btnAccept).performClick();
        assertTrue(EBAds.isTermsConsented());
        // After consent, the SDK's context is the application object itself.
        assertSame(RuntimeEnvironment.getApplication(), EBAds.getAppContext());

        // The debug dialog shows even after an answer, and without a GDPR decision.
        AppHarness.waitFor(() -> !dialog.isAdded());
        EBAds.showDebugTermsDialog(launcher.get());
        TermsDialog debug = AppHarness.termsDialog(launcher.get());
        assertNotSame(dialog, debug);
        assertTrue(debug.getDialog().isShowing());
        // No arguments, unlike the launch dialog that StartApp reads GDPR_APPLIES from: the debug
        // dialog carries no GDPR decision.
        assertNull(debug.getArguments());

        LorraFenWrapper.EbAdsSetSoundMuted(true);
        // The mute state is read by reflection from the router's static field named muted.
        assertEquals(true, ReflectionHelpers.getStaticField(GooglePlayAdsRouter.class, "muted"));
    }
}
