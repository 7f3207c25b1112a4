/*
 * Plays Unity's side of the bridge: after terms are accepted and the config is loaded, the Unity
 * activity is set up and the launcher stopped. Each LorraFenWrapper call is followed to its result
 * in Unity messages, SDK events, the content view, Flurry events or backend requests. The steps
 * keep the order a game would use, since later ones rest on earlier ones: the video loads before
 * it is shown, groups are set before a new session posts them, and that session lets the
 * cross-promo show.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.my.LorraFenWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

/**
 * Unity's calls into LorraFenWrapper, each followed to the first place its result shows
 * (a Unity message, an SDK event, the banner view, a backend request). The SDK's own rules are
 * tested by the ad tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest extends WithBackend {

    /**
     * Waits until at least count messages for the method have been logged. Counts run over the
     * whole test, so each wait gives the total so far, for example 3 for the third OnRewardedLoad.
     */
    private static void waitUnity(String method, long count) throws Exception {
        String message = "LorraFenPluginWrapper." + method + "()";
        AppHarness.waitFor(() -> AppHarness.logged("Unity", message) >= count);
    }

    /**
     * Moves the main looper's clock forward, running the work that falls due in that time.
     */
    private static void passTime(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void unityDrivesTheSdkThroughTheWrapper() throws Exception {
        ActivityController<PixelMainActivity> launcher = AppHarness.startAppAndAcceptTerms();
        // Waits for the first config load before Unity starts, so the calls below run with the
        // backend's config.
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_config_loaded") > 0);
        ActivityController<PixelMainActivity1> unity =
                Robolectric.buildActivity(PixelMainActivity1.class).setup();
        launcher.pause().stop();

        // Init starts the interstitial and rewarded loads; both rewarded units report to Unity.
        LorraFenWrapper.Init("md5", true);
        assertTrue(LorraFenWrapper.IsVideoAdLoading());
        assertFalse(LorraFenWrapper.IsVideoAvailable());
        // Two OnRewardedLoad messages, one from each rewarded unit.
        waitUnity("OnRewardedLoad", 2);
        assertTrue(LorraFenWrapper.IsVideoAvailable());
        assertTrue(LorraFenWrapper.IsVideoAdCachedOrLoading());
        assertFalse(LorraFenWrapper.IsVideoAdLoading());

        ViewGroup content = unity.get().findViewById(android.R.id.content);
        LorraFenWrapper.ShowBanner();
        waitUnity("OnBannerImpression", 1);
        // The banner is added to the activity's content view, so its child count is 1 while shown
        // and 0 after HideBanner.
        assertEquals(1, content.getChildCount());
        LorraFenWrapper.HideBanner();
        assertEquals(0, content.getChildCount());

        LorraFenWrapper.ShowInter("level_complete", false);
        waitUnity("OnInterDidAppear", 1);

        // The close is seen once Unity's activity is back; then the next video loads.
        LorraFenWrapper.ShowVideo("extra_hint");
        waitUnity("OnGetReward", 1);
        // Two seconds let the close be seen, now that Unity's activity is the resumed one.
        passTime(2);
        waitUnity("OnRewardedWillDisappear", 1);
        // The third OnRewardedLoad is the load of the next video after the close.
        waitUnity("OnRewardedLoad", 3);

        assertEquals("a", LorraFenWrapper.EbGetAbTestGroup());
        assertEquals("green", LorraFenWrapper.EbGetTestColorGroup());
        assertEquals("text_1", LorraFenWrapper.EbGetTestTextGroup());
        assertEquals("bottom", LorraFenWrapper.GetBannerStrategy());
        LorraFenWrapper.EbSetAbTestGroup("b");
        LorraFenWrapper.EbSetAbTestColorGroup("blue");
        LorraFenWrapper.EbSetAbTestTextGroup("text_2");
        LorraFenWrapper.EbSetBannerStrategy("top");
        assertEquals("b", LorraFenWrapper.EbGetAbTestGroup());
        // Reading back right after setting shows the new values at once, before any session posts
        // them.
        assertEquals("top", LorraFenWrapper.GetBannerStrategy());
        // The groups set are posted with the next session; Init's partner data marks the user.
        AppHarness.newSession(unity);
        Map<String, String> applied = AppHarness.waitFor(() -> backend.getLastRequest("ab_apply"));
        assertEquals("b", applied.get("ab_iap_ab_testing"));
        assertEquals("blue", applied.get("ab_test_trial_color"));
        assertEquals("text_2", applied.get("ab_test_trial_text"));
        assertEquals("top", applied.get("ab_test_banner_position"));
        // is_old_user is 1 after Init was called with true.
        assertEquals("1", applied.get("is_old_user"));

        // The new session is one the promo's s_start allows.
        LorraFenWrapper.ShowCrossPromo(unity.get());
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_crosspromo_show") > 0);

        LorraFenWrapper.EbSetActiveScreen("menu");
        passTime(2);
        LorraFenWrapper.EbSetActiveScreen("level");
        // The screen time event is logged when the screen changes; time_1s holds the whole seconds
        // spent on menu, 2 after passTime(2).
        assertEquals(1, AppHarness.logged("Flurry", "event ad_screen_time {time_1s=2, screen=menu}"));

        // The backend config has intertimeout_reward 45; without it the wrapper gives 60.
        assertEquals(45, LorraFenWrapper.EbGetInterTimeout());

        LorraFenWrapper.SendPurchase("coins_100", "order-1");
        Map<String, String> purchase = AppHarness.waitFor(() -> backend.getLastRequest("inapp"));
        assertEquals("coins_100", purchase.get("purchase"));
        // SendPurchase's first argument is posted as purchase and its second as sku_details.
        assertEquals("order-1", purchase.get("sku_details"));
    }
}
