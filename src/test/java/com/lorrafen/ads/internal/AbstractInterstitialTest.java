/*
 * Checks with Robolectric that cancelPendingCache removes the cache task that postCacheDelayed
 * queued on the main looper.
 */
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
 * The queued cache that enable, disable and pause cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractInterstitialTest {

    @Test
    public void cancelPendingCacheDropsTheQueuedCache() {
        // Built on the Robolectric application context; no activity is needed.
        PotentialInterstitial interstitial = new PotentialInterstitial(RuntimeEnvironment.getApplication());
        // The 1000 ms delay keeps the task pending when cancel is called, since the test never
        // advances the clock.
        interstitial.postCacheDelayed(1000);
        interstitial.cancelPendingCache();

        // Nothing of the queued cache is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
