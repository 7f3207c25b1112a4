// Stand-in for the MoPub SDK class MoPubView: a plain stand-in that lets the app's code run; no
// ads are fetched. An empty banner view: loadAd reports loaded on the main looper when an ad unit
// id is set, and failed otherwise. No adapter serves it, so it names no custom event class.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.Map;

public class MoPubView extends View {
    String adUnitId;
    private Activity activity;
    /**
     * Stored but never read, so no banner ever refreshes here; MoPub's view reloads the banner on
     * a timer while autorefresh is on.
     */
    private boolean autorefreshEnabled = true;
    private BannerAdListener bannerAdListener;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAutorefreshEnabled(boolean enabled) {
        this.autorefreshEnabled = enabled;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only a missing ad unit id fails here; MoPub's loadAd requests an ad and can also fail on no
     * fill.
     */
    public void loadAd() {
        final boolean hasAdUnit = !TextUtils.isEmpty(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bannerAdListener == null) {
                    return;
                }
                if (hasAdUnit) {
                    bannerAdListener.onBannerLoaded(MoPubView.this);
                } else {
                    bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                }
            }
        });
    }

    public String getCreativeId() {
        return null;
    }

    public String getCustomEventClassName() {
        return null;
    }

    public Map<String, String> getServerExtras() {
        return Collections.emptyMap();
    }
}
