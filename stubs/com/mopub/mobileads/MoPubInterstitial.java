// Stand-in for the MoPub SDK class MoPubInterstitial: a plain stand-in that lets the app's code
// run; no ads are fetched. load() makes it ready on the main looper when its view has an ad unit
// id; show() displays nothing, so the ad is shown and dismissed at once (both on the main looper).
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

public class MoPubInterstitial {
    private final MoPubView view;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        view = new MoPubView(activity);
        view.setAdUnitId(adUnitId);
        view.setActivity(activity);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * A missing ad unit id is the only failure here; MoPub's load requests an ad and can also
     * fail, for example with no fill or a network error.
     */
    public void load() {
        final boolean hasAdUnit = !TextUtils.isEmpty(view.adUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                ready = hasAdUnit;
                if (listener == null) {
                    return;
                }
                if (hasAdUnit) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                }
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public boolean show() {
        if (!isReady()) {
            return false;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }

    public MoPubView getView() {
        return view;
    }

    public Map<String, String> getServerExtras() {
        return view.getServerExtras();
    }

    // Callbacks run on the main looper and are dropped once the interstitial is destroyed.
    private void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.run();
                }
            }
        });
    }
}
