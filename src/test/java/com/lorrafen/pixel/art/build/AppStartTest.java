package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.AdjustEventInfoHelper;
import com.lorrafen.ads.internal.ui.TermsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTermsDialogWithGdprFromEuLocale() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        ActivityController<PixelMainActivity> launcher = Robolectric.buildActivity(PixelMainActivity.class).setup();

        TermsDialog dialog = AppHarness.waitFor(() -> (TermsDialog) launcher.get().getFragmentManager()
                .findFragmentByTag(TermsDialog.class.getSimpleName()));

        assertTrue(dialog.getDialog().isShowing());
        assertTrue(dialog.getArguments().getBoolean("GDPR_APPLIES"));
        assertTrue(AdjustEventInfoHelper.isInitialized());
    }
}
