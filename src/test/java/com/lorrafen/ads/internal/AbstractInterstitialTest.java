package com.lorrafen.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The queued show that loadAd, destroyAd and markShown cancel (job 12).
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractInterstitialTest {

    @Test
    public void cancelPendingCheckDropsTheQueuedShow() {
        PotentialInterstitial interstitial = new PotentialInterstitial(RuntimeEnvironment.getApplication());
        interstitial.postShowDelayed(1000);
        interstitial.cancelPendingCheck();

        // Nothing of the queued show is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
