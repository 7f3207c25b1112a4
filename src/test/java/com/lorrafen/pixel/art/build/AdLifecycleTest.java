/*
 * Checks that PixelMainActivity1's lifecycle reaches the ad SDK, using one activity driven through
 * pause, resume, stop, restart and destroy. Banner placement is read from the activity's content
 * view. MoPub and "My" log lines are counted through AppHarness.logged. Looper time is advanced by
 * hand so that the spare banner load and the banner expiry happen at known points. The counts at
 * the end only hold if every lifecycle call above runs in this exact order.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.my.LorraFenWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * PixelMainActivity1's lifecycle, forwarded to EBAds, reaches MoPub and the banner.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLifecycleTest extends WithUnity {

    @Test
    public void unityLifecycleReachesMoPubAndTheBanner() throws Exception {
        // startUnity comes from WithUnity. The final MoPub counts expect it to contribute one
        // create, one start and one resume.
        ActivityController<PixelMainActivity1> unity = startUnity();
        ViewGroup content = unity.get().findViewById(android.R.id.content);
        // Unity's own thread asks for the banner while the activity comes back to the front; it is
        // attached once.
        unity.pause();
        // ShowBanner runs off the main thread, as a call from Unity would. The join makes the
        // request complete while the activity is still paused, before resume.
        Thread show = new Thread(LorraFenWrapper::ShowBanner);
        show.start();
        show.join();
        unity.resume();
        // The spare view is loaded after precache_time_load (2 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two loads are expected: the shown banner and the spare view, which loads once the 2 s
        // have passed.
        assertEquals(2, AppHarness.logged("My", "onAdEvent ad_banner_loaded;"));
        // One child means the banner was attached a single time, even though it was requested
        // while paused and then resumed.
        assertEquals(1, content.getChildCount());

        // Paused, the banner leaves the activity.
        unity.pause();
        assertEquals(0, content.getChildCount());

        // Started again after more than banner_expiration_time (300 s), the loaded spare has
        // expired and a new one is requested; resumed, the banner is back.
        unity.stop();
        // 301 s is one second past the 300 s expiry, so the spare counts as expired when the
        // activity restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        // Taken before restart, so the next assertion counts only the request that restart
        // triggers.
        long requests = AppHarness.logged("My", "onAdEvent ad_banner_request;");
        unity.restart();
        assertEquals(requests + 1, AppHarness.logged("My", "onAdEvent ad_banner_request;"));
        unity.resume();
        assertEquals(1, content.getChildCount());

        // The tally runs as follows. Pauses happen here and at two earlier points, giving 3. Stops
        // happen here and once earlier, giving 2. The restart adds the second start. The two
        // explicit resumes plus the one from startUnity make 3.
        unity.pause().stop().destroy();
        assertEquals(1, AppHarness.logged("MoPub", "onCreate"));
        assertEquals(2, AppHarness.logged("MoPub", "onStart"));
        assertEquals(3, AppHarness.logged("MoPub", "onResume"));
        assertEquals(3, AppHarness.logged("MoPub", "onPause"));
        assertEquals(2, AppHarness.logged("MoPub", "onStop"));
        assertEquals(1, AppHarness.logged("MoPub", "onDestroy"));
    }
}
