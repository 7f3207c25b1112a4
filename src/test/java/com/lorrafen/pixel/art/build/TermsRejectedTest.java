/*
 * Cancels the terms dialog and checks the reject path: each reject log appears once, consent stays
 * false and no ConfigManager exists. A pause and resume then shows a new dialog.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.internal.ConfigManager;
import com.lorrafen.ads.internal.ui.TermsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Closing the terms dialog without accepting stores nothing, runs no main init, and the
 * dialog comes back on the next resume.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsRejectedTest extends WithBackend {

    @Test
    public void closingTheDialogRejectsAndAsksAgainOnResume() throws Exception {
        ActivityController<PixelMainActivity> launcher = AppHarness.launchApp();
        TermsDialog dialog = AppHarness.termsDialog(launcher.get());
        // Cancelling the dialog, rather than tapping one of its buttons, is the path checked
        // below.
        dialog.getDialog().cancel();
        AppHarness.waitFor(() -> !dialog.isAdded());

        assertEquals(1, AppHarness.logged("My", "GDPR RejectTerms"));
        assertEquals(1, AppHarness.logged("My", "PixelApplication.onRejectTerms"));
        assertFalse(EBAds.isTermsConsented());
        // No ConfigManager instance shows the main init did not run.
        assertNull(ConfigManager.getInstance());

        // Nothing was stored, so the next resume asks again with a new fragment.
        launcher.pause().resume();
        TermsDialog again = AppHarness.termsDialog(launcher.get());
        assertNotSame(dialog, again);
        assertTrue(again.getDialog().isShowing());
    }
}
