/*
 * Under a US locale, the GDPR decision follows the backend's gdpr-applies answer. The backend says
 * false at the first show. The dialog is then cancelled and the backend switched to true. Resuming
 * the activity shows a new dialog that reports GDPR as applying and updates
 * IABConsent_SubjectToGDPR, so the answer is fetched each time the dialog appears.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrafen.ads.internal.ui.TermsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/**
 * Outside the EU the server's gdpr-applies decides, each time the dialog is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprServerTest extends WithBackend {

    @Test
    public void nonEuLocaleTakesTheServersAnswer() throws Exception {
        Locale.setDefault(Locale.US);
        // Set before the launch, so the first dialog gets false.
        backend.setGdprApplies(false);
        ActivityController<PixelMainActivity> launcher = AppHarness.launchApp();
        TermsDialog dialog = AppHarness.termsDialog(launcher.get());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        assertFalse(dialog.getArguments().getBoolean("GDPR_APPLIES"));
        assertEquals("0", preferences.getString("IABConsent_SubjectToGDPR", null));

        // Cancelling leaves the terms unanswered, so the dialog comes back on the next resume.
        dialog.getDialog().cancel();
        // Waits for the fragment to detach, so the next lookup cannot return the old instance.
        AppHarness.waitFor(() -> !dialog.isAdded());
        // Changed before the resume, so the new dialog fetches true.
        backend.setGdprApplies(true);
        launcher.pause().resume();
        TermsDialog again = AppHarness.termsDialog(launcher.get());
        // A distinct instance shows that the dialog was created again rather than reused.
        assertNotSame(dialog, again);
        assertTrue(again.getArguments().getBoolean("GDPR_APPLIES"));
        assertEquals("1", preferences.getString("IABConsent_SubjectToGDPR", null));
    }
}
