/*
 * Robolectric tests that a launch link and permission results are relayed to Unity; the relays are
 * counted through AppHarness.logged by tag and message.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norvano.ReceiveParamsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the activities relay to Unity without the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRelayTest {

    @Test
    public void receiveParamsRelaysItsLinkAndFinishes() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pixelart://open/7"));
        // Only create() is run, so relaying the link and calling finish both happen during
        // onCreate.
        Activity activity = Robolectric.buildActivity(ReceiveParamsActivity.class, link).create().get();

        assertEquals(1, AppHarness.logged("Unity", "MainManager.OnOpenWithUrl(pixelart://open/7)"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultOfCodeZeroReachesUnity() {
        // get() is called without create(), so onRequestPermissionsResult runs on an activity that
        // has not been through onCreate.
        PixelMainActivity1 game = Robolectric.buildActivity(PixelMainActivity1.class).get();
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};

        game.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        game.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Empty arrays under code 0 count as not permitted and give the second NotPermit.
        game.onRequestPermissionsResult(0, new String[0], new int[0]);
        // Code 1 is not relayed at all, so the totals are one OnPermit from the granted call and
        // two NotPermit.
        game.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(1, AppHarness.logged("Unity", "UniAndroidPermission.OnPermit()"));
        assertEquals(2, AppHarness.logged("Unity", "UniAndroidPermission.NotPermit()"));
    }
}
