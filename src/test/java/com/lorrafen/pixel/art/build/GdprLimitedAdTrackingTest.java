/*
 * Writes limit_ad_tracking into the advertising_id preferences before launch, under a German
 * locale. It checks that the terms dialog treats GDPR as not applying and that
 * IABConsent_SubjectToGDPR is "0". It then accepts the terms and checks that the posted answer has
 * page_count "1".
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.ui.TermsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

/**
 * Limited ad tracking means GDPR does not apply, even in the EU; the answer is posted with
 * the not-applies page count.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprLimitedAdTrackingTest extends WithBackend {

    @Test
    public void limitedAdTrackingDoesNotApply() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before the app starts and reads it.
        app.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).edit().putBoolean("limit_ad_tracking", true).commit();
        TermsDialog dialog = AppHarness.startApp();

        // False even in the EU locale because of the tracking flag.
        assertFalse(dialog.getArguments().getBoolean("GDPR_APPLIES"));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("IABConsent_SubjectToGDPR", null));

        dialog.getView().findViewById(R.id.btnAccept).performClick();
        // Six seconds clears the delay before the answer is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppHarness.waitFor(() -> !backend.getTermsConsents().isEmpty());
        // page_count "1" is the value expected when GDPR does not apply.
        assertEquals("1", backend.getTermsConsents().get(0).get("page_count"));
    }
}
