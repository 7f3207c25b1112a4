package com.lorrafen.ads.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.AnyThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import io.reactivex.Single;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility methods for reading application assets.
 */
public final class AssetReader {

    private AssetReader() {
    }

    /**
     * Checks whether asset with given path exists or not
     *
     * @param assetPath path to asset
     * @return true if asset exists, false otherwise
     */
    @AnyThread
    public static boolean assetExists(Context context, String assetPath) {
        // A null or empty path returns false without touching the AssetManager.
        if (TextUtils.isEmpty(assetPath)) {
            return false;
        }

        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            // Opening the asset is the existence test; the stream is closed in finally either way.
            inputStream = assetManager.open(assetPath);
            if (inputStream != null) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Reads asset as string.
     *
     * @param assetPath path to asset
     * @return whole asset in string
     * @throws IOException if the asset cannot be read
     */
    @WorkerThread
    public static String readAsset(Context context, String assetPath) throws IOException {
        String line;
        BufferedReader reader = null;
        try {
            InputStream input = context.getAssets().open(assetPath);
            // Uses the platform default charset. Closing the reader also closes the asset stream.
            reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder result = new StringBuilder();
            // readLine drops line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } finally {
            // If open throws, reader is still null and closing it does nothing.
            closeQuietly(reader);
        }
    }

    /**
     * Reads asset asynchronously.
     *
     * @param assetPath path to asset
     * @return Single emitting the asset content
     */
    public static Single<String> readAssetAsync(Context context, String assetPath) {
        // Nothing is read until subscription, and the read runs on the subscribing scheduler. An
        // IOException reaches the subscriber as an error.
        return Single.fromCallable(() -> readAssetOrThrow(context, assetPath));
    }

    /**
     * Reads asset or throw exception like usual method.
     *
     * @param assetPath path to asset
     * @return whole asset content
     * @throws Exception if reading failed
     */
    private static String readAssetOrThrow(Context context, String assetPath) throws Exception {
        return readAsset(context, assetPath);
    }

    /**
     * Closes closeable resources safely
     *
     * @param closeable resource to close
     */
    @AnyThread
    public static void closeQuietly(final Closeable closeable) {
        // Null is allowed, and an IOException from close is swallowed.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ignored) {
        }
    }
}
