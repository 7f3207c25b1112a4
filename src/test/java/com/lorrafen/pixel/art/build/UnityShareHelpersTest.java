/*
 * One test starts the app, builds PixelMainActivity1, then calls ShareTool and dornerex. It checks
 * the intents the activity's shadow recorded, the bytes written under Pictures and the broadcasts
 * the application sent. getNextStartedActivity hands out started intents one at a time, so each
 * share is read right after its call. The Instagram package is installed only after the check that
 * it is absent.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.dornerex.dornerex;
import com.rennonor.ShareTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Sharing text and images through the chooser or Instagram, and saving a picture
 * into the gallery, as Unity calls them with its activity current.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityShareHelpersTest extends WithBackend {

    @Test
    public void picturesAreSharedAndSavedFromUnity() throws Exception {
        AppHarness.startAppAndAcceptTerms();
        Activity unity = Robolectric.buildActivity(PixelMainActivity1.class).setup().get();

        // Text and image shares open the chooser with the title.
        ShareTool.share("Share", "My picture", "Look at this");
        // The chooser wraps the share intent itself, which is read back from EXTRA_INTENT.
        Intent chooser = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("My picture", text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look at this", text.getStringExtra(Intent.EXTRA_TEXT));

        ShareTool.shareImage("Share", "My picture", "Look at this", "file:///sdcard/art.png");
        // The image share is unwrapped the same way: only the wrapped intent carries the stream
        // and the read grant.
        Intent image = shadowOf(unity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse("file:///sdcard/art.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant is tested by its bit, since other flags may be set as well.
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The copy lands in Pictures as a .png and the media scanner is asked to index it.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Pictures is created here, so the save does not depend on the helper creating the folder.
        pictures.mkdirs();
        File source = new File(unity.getCacheDir(), "art.tmp");
        // The file is 3000 zero bytes with the last one set to 7. A copy that drops or cuts the
        // tail then fails the byte-for-byte compare.
        byte[] art = new byte[3000];
        art[2999] = 7;
        Files.write(source.toPath(), art);
        // The saved name comes from the second argument plus ".png", though the source ends in
        // .tmp. The third argument has no visible effect on the result.
        assertTrue(ShareTool.saveIntoGallery(source.getPath(), "art", "ignored"));
        File saved = new File(pictures, "art.png");
        assertArrayEquals(art, Files.readAllBytes(saved.toPath()));
        List<Intent> broadcasts = shadowOf(unity.getApplication()).getBroadcastIntents();
        // The scan request is the last broadcast sent, so it is taken from the end of the list.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // A missing source gives false and no scan.
        String missing = new File(unity.getCacheDir(), "none.png").getPath();
        // The source file was never written, so the save fails. The broadcast count must then
        // match the one read after the successful save.
        assertFalse(ShareTool.saveIntoGallery(missing, "none", "ignored"));
        assertEquals(broadcasts.size(), shadowOf(unity.getApplication()).getBroadcastIntents().size());

        // Instagram is offered only once installed; the share goes to it directly.
        assertFalse(dornerex.CanSharePhoto());
        // A bare PackageInfo with only the package name is enough for CanSharePhoto to turn true
        // once it is installed.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(unity.getPackageManager()).installPackage(instagram);
        assertTrue(dornerex.CanSharePhoto());
        dornerex.ShareImage("file:///sdcard/art.png");
        // No chooser is involved this time: the started intent is itself ACTION_SEND, aimed at the
        // Instagram package.
        Intent share = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.parse("file:///sdcard/art.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
