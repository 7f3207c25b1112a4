/*
 * Checks the screenshot report against a small MediaStore provider registered by the test. The
 * app's observer sees each inserted row, and the test expects an event only for the file in a
 * Screenshots folder while the app is in the foreground. Rows are inserted through the content
 * resolver, which makes the provider notify the row's uri. The observer thread's looper is idled
 * before the main one, so its events have been posted when the main looper runs.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * A screenshot added to MediaStore while the app is in the foreground gives
 * ad_screenshot_taken; a camera photo, or a screenshot in the background, gives none.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest extends WithBackend {

    @Test
    public void screenshotInForegroundIsReported() throws Exception {
        // Registers MediaImages under MediaStore's authority, so inserts and queries on the
        // external images uri reach it.
        Robolectric.buildContentProvider(MediaImages.class).create(Media.EXTERNAL_CONTENT_URI.getAuthority());
        // The read permission is granted before the app starts, since the new rows have to be
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<PixelMainActivity> launcher = AppHarness.startAppAndAcceptTerms();
        ActivityController<PixelMainActivity1> unity = Robolectric.buildActivity(PixelMainActivity1.class).setup();
        // Stopping the launcher leaves the Unity activity as the app's only visible one.
        launcher.pause().stop();
        // The observer follows the app's comings to the foreground.
        AppHarness.newSession(unity);

        addImage("/storage/emulated/0/DCIM/Camera/", "IMG_20261216_0930.jpg");
        // A camera photo, then a screenshot: only the second path is in a Screenshots folder.
        addImage("/storage/emulated/0/Pictures/Screenshots/", "Screenshot_20261216-093112.png");
        // Both rows are read on the observer's thread before their events reach the main looper.
        ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("EBScreenshotObserver"))
                .forEach(looper -> shadowOf(looper).idle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_screenshot_taken"));

        // Stopping the last visible activity sends the app to the background, so this later
        // screenshot must add no event.
        unity.pause().stop();
        addImage("/storage/emulated/0/Pictures/Screenshots/", "Screenshot_2.png");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppHarness.logged("My", "onAdEvent ad_screenshot_taken"));
    }

    /**
     * Inserts a row with a display name and a full path, the folder joined with the name.
     */
    private static void addImage(String folder, String name) {
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, name);
        values.put(Media.DATA, folder + name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * MediaStore's external images as far as the app reads them: an insert keeps the row and
     * notifies its uri, a query of that uri gives the row.
     */
    private static class MediaImages extends ContentProvider {
        /**
         * Rows in insert order; a row's id is its position plus one, the same number that ends its
         * uri.
         */
        private final List<Object[]> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new Object[]{rows.size() + 1, values.get(Media.DISPLAY_NAME), values.get(Media.DATA)});
            // The row count after the add becomes the id, so the first insert gives .../1 and the
            // second .../2.
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // Notifies the row's own uri, so observers registered on it, or on the images uri with
            // descendants, hear of the insert.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.DISPLAY_NAME, Media.DATA});
            // The id parsed from the uri, minus one, indexes the list: id 2 gives the second
            // insert's row, whatever the projection or selection.
            cursor.addRow(rows.get((int) ContentUris.parseId(uri) - 1));
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
