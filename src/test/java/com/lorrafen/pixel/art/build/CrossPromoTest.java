/*
 * Drives the cross promo through Unity's ShowCrossPromo against the backend. It waits for the
 * promo's three images, then starts a second session, because the promo requires one (s_start 1).
 * It checks the backend hits and events for impression, click and close, and the store intent. It
 * then checks that a second show in the same session, and a show after the promoted package is
 * installed, produce no dialog. The log counts and session changes carry over between stages.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.my.LorraFenWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The promo fetched from the backend with its images, shown by Unity's ShowCrossPromo
 * once a session while the promoted app is not installed; impression, click and close tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest extends WithBackend {

    /**
     * The package named in the backend's promo config, used for the store intent and for the
     * install check.
     */
    private static final String PROMOTED = "com.example.promoted.game";

    @Test
    public void promoShowsOncePerSessionUnlessInstalledAndTracksImpressionClickAndClose() throws Exception {
        ActivityController<PixelMainActivity> launcher = AppHarness.startAppAndAcceptTerms();
        ActivityController<PixelMainActivity1> unity = Robolectric.buildActivity(PixelMainActivity1.class).setup();
        // The launcher leaves the foreground so that the Unity activity is the one the promo uses.
        launcher.pause().stop();
        // Read after the Unity activity's setup; all later dialogs and intents use this activity.
        Activity activity = UnityPlayer.currentActivity;
        // The three images are in the app's files. Robolectric's clock starts near 0, so this
        // start is not counted as a session; the promo (s_start 1) waits for the next one.
        AppHarness.waitFor(() -> activity.fileList().length == 3);
        // This session is the first the promo counts, so the show below can run.
        AppHarness.newSession(unity);

        LorraFenWrapper.ShowCrossPromo(activity);
        // waitFor returns the dialog fragment itself once it is attached.
        DialogFragment dialog = AppHarness.waitFor(() -> promoDialog(activity));
        AppHarness.waitFor(() -> backend.getHits("/promo/impression") == 1);
        // id=101 and count=1 are the values expected in the first show's event.
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_crosspromo_show; {id=101, app=" + PROMOTED + ", count=1}"));

        // A tap on the picture opens the store page and hits the click url; the button closes.
        ViewGroup root = (ViewGroup) dialog.getView();
        // Child 0 of the dialog's root is the picture and child 1 is the close button.
        root.getChildAt(0).performClick();
        // Robolectric records started activities, so the store intent is read rather than
        // launched.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PROMOTED, store.getDataString());
        AppHarness.waitFor(() -> backend.getHits("/promo/click") == 1);
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_crosspromo_click") == 1);
        root.getChildAt(1).performClick();
        // Checked without waiting, so the close event is logged during the click.
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_crosspromo_close"));
        AppHarness.waitFor(() -> promoDialog(activity) == null);

        // Not twice in one session, and not at all once the promoted app is installed.
        LorraFenWrapper.ShowCrossPromo(activity);
        // Same session as the close above, so the once-per-session rule refuses the show.
        AppHarness.waitFor(() -> AppHarness.logged("EBAds", "Promo was shown during this session") == 1);
        PackageInfo installed = new PackageInfo();
        installed.packageName = PROMOTED;
        // Robolectric's package manager now reports the promoted app as installed.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // A fresh session, so the installed check, not the session rule, causes the refusal.
        AppHarness.newSession(unity);
        LorraFenWrapper.ShowCrossPromo(activity);
        AppHarness.waitFor(() -> AppHarness.logged("EBAds", "App already installed") == 1);
        assertNull(promoDialog(activity));
        // Still one show event for the whole test.
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_crosspromo_show"));
    }

    /**
     * Looks up the fragment by its tag; returns null when no promo is attached.
     */
    private static DialogFragment promoDialog(Activity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("CrossPromoDialog");
    }
}
