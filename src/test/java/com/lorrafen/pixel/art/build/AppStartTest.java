/*
 * Launches the app under a German default locale. It checks that the terms dialog is shown with
 * GDPR_APPLIES true and that AdjustEventInfoHelper has been initialised.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.AdjustEventInfoHelper;
import com.lorrafen.ads.internal.ui.TermsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTermsDialogWithGdprFromEuLocale() throws Exception {
        // Set before the launch so that the dialog's GDPR decision sees an EU locale.
        Locale.setDefault(Locale.GERMANY);
        TermsDialog dialog = AppHarness.startApp();

        assertTrue(dialog.getDialog().isShowing());
        assertTrue(dialog.getArguments().getBoolean("GDPR_APPLIES"));
        assertTrue(AdjustEventInfoHelper.isInitialized());
    }
}
