/*
 * Follows one rewarded video through the wrapper calls Unity makes. RequestVideo starts a load
 * that completes when the main looper idles, and ShowVideo plays it. The reward arrives on
 * completion, and the close only after the Unity activity is resumed. A placement the config does
 * not enable is closed at once with no reward.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

/**
 * The rewarded video, requested and shown the way LorraFenWrapper does for Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedTest extends WithUnity {

    @Test
    public void videoLoadsThenRewardsOnCompletionAndClosesWhenUnityIsBack() throws Exception {
        ActivityController<PixelMainActivity1> unity = startUnity();
        assertFalse(EBAds.isRewardedVideoAdCachedOrLoading());

        LorraFenWrapper.RequestVideo();
        assertTrue(EBAds.isRewardedVideoAdLoading());
        assertFalse(EBAds.isRewardedVideoAdCached());
        assertTrue(EBAds.isRewardedVideoAdCachedOrLoading());
        // The load finishes on the main looper, so it reports loading and not cached until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EBAds.isRewardedVideoAdCached());
        assertFalse(EBAds.isRewardedVideoAdLoading());

        // The video's own screen covers Unity: the reward comes on completion, the close only once
        // PixelMainActivity1 is resumed again.
        LorraFenWrapper.ShowVideo("extra_hint");
        unity.pause();
        // A plain activity is set up over the paused Unity activity, as the ad's own screen would
        // be, so PixelMainActivity1 is not the resumed one.
        ActivityController<Activity> adScreen = Robolectric.buildActivity(Activity.class).setup();
        // Three seconds of looper time let the video complete; that logs the reward, but no close
        // while Unity is still paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, AppHarness.logged("Unity", "OnGetReward"));
        assertEquals(0, AppHarness.logged("Unity", "OnRewardedWillDisappear"));
        adScreen.pause();
        unity.resume();
        // With Unity resumed, one more second of looper time delivers the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, AppHarness.logged("Unity", "OnRewardedWillDisappear"));

        // A placement the config does not enable closes at once, without a reward.
        LorraFenWrapper.ShowVideo("no_such_placement");
        // Checked right after the call with no idling, so this close is sent at once; the reward
        // count stays at one.
        assertEquals(2, AppHarness.logged("Unity", "OnRewardedWillDisappear"));
        assertEquals(1, AppHarness.logged("Unity", "OnGetReward"));
    }
}
