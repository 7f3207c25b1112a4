/*
 * Runs the banner against a BackendServer serving a copied data folder, so that the test can
 * rewrite config.json between sessions. It shows the banner in the Unity activity, checks its
 * size, bottom placement and the swap between its two child views, and hides it. It then disables
 * the banner on the server and checks that a show in the next session leaves nothing attached.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrafen.ads.BannerSwitcher;
import com.lorrafen.ads.EBAds;
import com.lorrafen.backend.BackendServer;
import com.my.LorraFenWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The banner, against a copy of the backend's data whose config the test can change.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * The folder lives for the whole class, so the copy outlasts every test method.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static, because the class setup fills it and the test later rewrites config.json inside it.
     */
    private static Path data;
    private static BackendServer backend;

    @BeforeClass
    public static void startBackendOnACopy() throws IOException {
        data = AppHarness.copyOfBackendData(folder.getRoot());
        backend = new BackendServer(data.toFile());
        // Set in the class setup, so it is in place before the test launches the app.
        System.setProperty("ebads.backend", backend.start(0));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * At xhdpi, one dp equals two pixels; the 50 dp banner_height is checked as 100 px below.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerIsSwappedInAtTheBottomOfUnityUntilHiddenOrDisabledOnServer() throws Exception {
        ActivityController<PixelMainActivity> launcher = AppHarness.startAppAndAcceptTerms();
        // The reply to firebase_config is a second config.
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_config_loaded") == 2);
        // The launcher leaves the foreground before the Unity activity takes it.
        launcher.pause().stop();
        ActivityController<PixelMainActivity1> unity = Robolectric.buildActivity(PixelMainActivity1.class).setup();
        ViewGroup content = unity.get().findViewById(android.R.id.content);

        LorraFenWrapper.ShowBanner();
        // Runs the attachment work the show posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        BannerSwitcher banner = banner(content);
        // The content view is a FrameLayout, so the banner's layout params are FrameLayout's.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // banner_height is 50dp: 100 px at xhdpi.
        assertEquals(100, EBAds.getBannerHeight());
        assertEquals(100, params.height);
        // Only the vertical bits are compared, since the gravity may also carry horizontal flags.
        assertEquals(Gravity.BOTTOM, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // The loaded banner is swapped in at once; the other view loads after precache_time_load
        // (2 s) and is swapped in after precache_time_show (15 s).
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_banner_request;"));
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_banner_loaded;"));
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_banner_impression;"));
        // Child 1 shows the first loaded banner.
        assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
        // Fifteen seconds reaches precache_time_show. After the swap, child 0 is visible and child
        // 1 is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(2, AppHarness.logged("My", "onAdEvent ad_banner_impression;"));
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
        assertEquals(View.GONE, banner.getChildAt(1).getVisibility());

        LorraFenWrapper.HideBanner();
        // Checked with no idle in between, so HideBanner removes the switcher before returning.
        assertNull(banner(content));

        // With ads1.banner 0 in the next session's config, a show leaves the banner hidden.
        Path config = data.resolve("config.json");
        // The replace matches only the exact text with one space after the colon. If the file's
        // formatting differs, the config keeps banner 1 and the last assertion fails.
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
                .replace("\"banner\": 1", "\"banner\": 0").getBytes("UTF-8"));
        AppHarness.newSession(unity);
        // The count only grows, so more than two means the next session's config has arrived.
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_config_loaded") > 2);
        LorraFenWrapper.ShowBanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner(content));
    }

    /**
     * Returns the first BannerSwitcher among the content's direct children, or null if there is
     * none.
     */
    private static BannerSwitcher banner(ViewGroup content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BannerSwitcher) {
                return (BannerSwitcher) content.getChildAt(i);
            }
        }
        return null;
    }
}
