/*
 * Enables interstitial caching from Unity and waits for two cached ads. It then shows one for
 * level_complete while a plain Activity covers the paused Unity activity, and checks that the
 * callback waits for Unity to resume. Within the 60 s delay, a repeat is limited, an unknown
 * placement shows nothing, and level_start only logs potential. Each of these runs the callback at
 * once. After the delay, a new ad is cached, but disabling caching stops the next show.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorrafen.ads.EBAds;
import com.my.LorraFenWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The interstitial for the placements of the backend's config.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends WithUnity {

    @Test
    public void cachedAdShowsForEnabledPlacementOncePerDelayUntilDisabled() throws Exception {
        ActivityController<PixelMainActivity1> unity = startUnity();
        LorraFenWrapper.EnableInterCache(true);
        // Two cached ads are expected before the first show.
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_interstitial_cached;") == 2);

        // A negative delay leaves the rate dialog out (RateDialogTest covers it). The ad's own
        // screen covers Unity, and the callback waits for PixelMainActivity1 to be resumed again.
        AtomicInteger callbacks = new AtomicInteger();
        // Each call's callback increments the counter, so the counter totals the completed shows
        // and refusals.
        EBAds.showInterstitialAd("level_complete", -1, callbacks::incrementAndGet);
        unity.pause();
        // A plain Activity takes the foreground as the ad's screen while Unity is paused.
        ActivityController<Activity> adScreen = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_interstitial_impression;"));
        // Zero, because Unity is still paused.
        assertEquals(0, callbacks.get());
        adScreen.pause();
        unity.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The callback runs only once the ad screen is paused, Unity is resumed and the looper is
        // advanced.
        assertEquals(1, callbacks.get());

        // Within interstitial_delay (60 s) the next show is limited; an unknown placement and a
        // potential one show nothing; each runs the callback at once.
        EBAds.showInterstitialAd("level_complete", -1, callbacks::incrementAndGet);
        EBAds.showInterstitialAd("no_such_placement", -1, callbacks::incrementAndGet);
        EBAds.showInterstitialAd("level_start", -1, callbacks::incrementAndGet);
        // One completed show plus three immediate callbacks makes 4.
        assertEquals(4, callbacks.get());
        // One limited event comes from the repeat of level_complete inside the 60 s delay.
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_interstitial_limited;"));
        // One potential event comes from level_start.
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_interstitial_potential;"));

        // Past the delay the next ad is cached again, but a disabled interstitial is not shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The third cached ad arrives after the delay.
        assertEquals(3, AppHarness.logged("My", "onAdEvent ad_interstitial_cached;"));
        LorraFenWrapper.EnableInterCache(false);
        EBAds.showInterstitialAd("level_complete", -1, callbacks::incrementAndGet);
        // The callback still runs at once, making 5, while impressions stay at 1.
        assertEquals(5, callbacks.get());
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_interstitial_impression;"));
    }
}
