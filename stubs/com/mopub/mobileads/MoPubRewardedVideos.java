// Stand-in for the MoPub SDK class MoPubRewardedVideos: a plain stand-in that lets the app's code
// run; no ads are fetched. A load makes the ad unit available on the main looper; showing it plays
// nothing and reports started, completed with a reward, then closed, each on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubRewardedVideos {
    private static final String TAG = "MoPubRewardedVideos";

    private static final Set<String> available = ConcurrentHashMap.newKeySet();
    private static volatile MoPubRewardedVideoListener listener;
    // Read by MoPubRewardedVideoManager.isAnyRewardedVideoCurrentlyShowing.
    static volatile boolean showing;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static boolean loadRewardedVideo(final String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                available.add(adUnitId);
                if (listener != null) {
                    listener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
        return true;
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return adUnitId != null && available.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (adUnitId == null || !available.remove(adUnitId)) {
            Log.w(TAG, "No rewarded video available for " + adUnitId);
            return;
        }
        showing = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoStarted(adUnitId);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The reward is always given here, as an empty MoPubReward; MoPub rewards only
                    // a video watched to the end, and its reward carries a label and an amount.
                    listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                showing = false;
                if (listener != null) {
                    listener.onRewardedVideoClosed(adUnitId);
                }
            }
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
