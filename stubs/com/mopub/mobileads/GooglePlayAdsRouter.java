// Stand-in for the MoPub SDK class GooglePlayAdsRouter: a plain stand-in that lets the app's code
// run; no ads are fetched. Keeps the mute flag.
package com.mopub.mobileads;

public class GooglePlayAdsRouter {
    private static volatile boolean muted;

    public static void setMuted(boolean isMuted) {
        muted = isMuted;
    }
}
