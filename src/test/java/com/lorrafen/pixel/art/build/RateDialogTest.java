/*
 * Checks when the rate dialog appears and what its buttons do. The turn count is shared by two
 * entry points: ShowInter with the rate check, and the SDK's debug rate call. Turns 3 and 8 (start
 * 3, then every 5) show the dialog. Its negative button logs viewCount 1; its positive button logs
 * viewCount 2 and opens the store page. After rating, turn 13 shows nothing.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lorrafen.ads.EBAds;
import com.my.LorraFenWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The rate dialog on the turns the config's rate start (3) and interval (5) give.
 */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest extends WithUnity {

    @Test
    public void dialogShowsOnItsTurnsWithTheConfigTextsUntilRated() throws Exception {
        ActivityController<PixelMainActivity1> unity = startUnity();

        // Interstitial requests with the rate check count the turns; the third shows the dialog.
        LorraFenWrapper.ShowInter("no_such_placement", true);
        LorraFenWrapper.ShowInter("no_such_placement", true);
        // Idling the main looper runs what the two calls posted, so a dialog due on turn two would
        // be showing by now.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        LorraFenWrapper.ShowInter("no_such_placement", true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying the game?", shadowOf(dialog).getTitle());
        assertEquals("Tell us with a rating.", shadowOf(dialog).getMessage());
        assertEquals("Rate now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The negative button closes the dialog without rating, so later turns may still show it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppHarness.logged("My", "onAdEvent rate_popup_shown_later; {viewCount=1"));

        // The debug call counts turns too: the eighth shows it again, and OK opens the store page.
        for (int turn = 4; turn <= 8; turn++) {
            EBAds.showDebugRateUsDialog(unity.get());
        }
        // The debug calls post their work; advancing the main looper 100 ms runs it, so the dialog
        // from turn 8 is the latest one fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppHarness.logged("My", "onAdEvent rate_popup_shown_rate; {viewCount=2"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The positive button starts a view intent on the market scheme for the app's own package.
        assertEquals("market://details?id=com.lorrafen.pixel.art.build", store.getDataString());

        // Once rated, the thirteenth turn shows nothing.
        for (int turn = 9; turn <= 13; turn++) {
            EBAds.showDebugRateUsDialog(unity.get());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The latest dialog is still the one from turn 8, dismissed by its click, so it not
        // showing means turn 13 made no new one.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The semicolon right after the event name keeps the rate_popup_shown_later and
        // rate_popup_shown_rate lines from matching, which leaves one line per dialog shown: two
        // in thirteen turns.
        assertEquals(2, AppHarness.logged("My", "onAdEvent rate_popup_shown;"));
    }
}
