// Stand-in for the MoPub SDK class MoPubRewardedVideoManager: a plain stand-in that lets the app's
// code run; no ads are fetched. No adapter serves an ad, so no creative or custom event class is
// known and the server extras are empty.
package com.mopub.mobileads;

import java.util.Collections;
import java.util.Map;

public class MoPubRewardedVideoManager {
    public static boolean isAnyRewardedVideoCurrentlyShowing() {
        return MoPubRewardedVideos.showing;
    }

    public static String getCreativeId(String adUnitId) {
        return null;
    }

    public static String getCustomEventClassName(String adUnitId) {
        return null;
    }

    public static Map<String, String> getServerExtras(String adUnitId) {
        return Collections.emptyMap();
    }
}
