/*
 * Checks the analytics path in several stages. Screen events queue until the launcher loads the
 * CSV. Events then fan out to Flurry, Adjust and Firebase. Unity receives callbacks only after
 * LorraFenWrapper.Init. Going to the background and returning yields screen-time, background and
 * session events. The stages share the log counts and the looper clock, so each assertion depends
 * on the steps before it.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
 * The SDK's events reach the AdListener once the CSV is loaded; LorraFenWrapper routes
 * them to Flurry, Adjust and Firebase and, after Init, sends Unity its messages; screen time,
 * background and a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends WithBackend {

    @Test
    public void eventsWaitForTheCsvAndAreRoutedToServicesAndUnity() throws Exception {
        // A screen left after two seconds, before the launcher has loaded the CSV: the event waits.
        EBAds.setAdListener(LorraFenWrapper.GetInstance());
        // Opens the "menu" screen with no CSV loaded yet.
        LorraFenWrapper.EbSetActiveScreen("menu");
        // Two seconds on menu, which becomes time_1s=2 in the queued screen-time event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LorraFenWrapper.EbSetActiveScreen("game");
        // Zero, because the event is held until the CSV is loaded.
        assertEquals(0, AppHarness.logged("My", "onAdEvent ad_screen_time"));

        // Loading the CSV during startup releases the queued menu event, checked on the next line.
        ActivityController<PixelMainActivity> launcher = AppHarness.startAppAndAcceptTerms();
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_screen_time; {time_1s=2, screen=menu}"));
        // Adjust gets each event under the CSV's token; Flurry only once the terms are answered.
        assertEquals(1, AppHarness.logged("Adjust", "event exwvca"));
        assertEquals(1, AppHarness.logged("Adjust", "event e9jcba"));
        // Zero while the terms dialog has not been answered at the point this event is sent.
        assertEquals(0, AppHarness.logged("Flurry", "event ad_gdpr_popup_opened"));
        // Two config loads are expected, since the firebase_config reply counts as a second config
        // (see BannerTest). Each service must log both.
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_config_loaded") == 2
                && AppHarness.logged("Flurry", "event ad_config_loaded") == 2
                && AppHarness.logged("Firebase", "event ad_config_loaded") == 2
                && AppHarness.logged("Adjust", "event 2tvw2l") == 2);
        // An event targeted at Flurry goes there alone.
        assertEquals(2, AppHarness.logged("Flurry", "event ab_test_trial_color_joined"));
        // Zero for Firebase confirms that the event targets Flurry alone.
        assertEquals(0, AppHarness.logged("Firebase", "event ab_test_trial_color_joined"));

        // Unity hears of ads only once it has called Init: the banner's first impression is not
        // told, the one after its swap is.
        ActivityController<PixelMainActivity1> unity = Robolectric.buildActivity(PixelMainActivity1.class).setup();
        // Takes the launcher out of the foreground so that the Unity activity holds it.
        launcher.pause().stop();
        // Called before Init, so the first banner impression is logged but not sent to Unity.
        LorraFenWrapper.ShowBanner();
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_banner_impression") == 1);
        // After this call, ad callbacks reach Unity.
        LorraFenWrapper.Init("md5", false);
        // OnRewardedLoad reaching Unity shows that Init has taken effect before the interstitial
        // is requested.
        AppHarness.waitFor(() -> AppHarness.logged("Unity", "LorraFenPluginWrapper.OnRewardedLoad()") > 0);
        LorraFenWrapper.ShowInter("level_complete", false);
        AppHarness.waitFor(() -> AppHarness.logged("Unity", "LorraFenPluginWrapper.OnInterDidAppear()") == 1);
        // Sixteen seconds passes precache_time_show (15 s), so the banner swaps and gives a second
        // impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_banner_impression") == 2);
        // Only the impression after the swap reached Unity.
        assertEquals(1, AppHarness.logged("Unity", "LorraFenPluginWrapper.OnBannerImpression()"));

        // Going to the background closes the screen; back, a new session starts.
        LorraFenWrapper.EbSetActiveScreen("level");
        // Three seconds on "level", which becomes time_1s=3 once the background closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // pause, stop, eleven idle seconds, then restart and resume. This produces the background
        // and new-session events.
        AppHarness.newSession(unity);
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_screen_time; {time_1s=3, screen=level}"));
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_app_inBackground"));
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_start_session; {time_1s=0, type=altTab}"));
    }
}
