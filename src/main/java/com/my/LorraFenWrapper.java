/*
 * Links the EBAds SDK to the Unity game. Static methods let the game show banners, interstitials,
 * rewarded videos and cross-promo, and read or set A/B test groups. The singleton instance
 * receives SDK callbacks as the AdListener and supplies the Adjust id. Init must run first: it
 * sets the two flags that gate analytics forwarding and Unity messages, passes partner data and
 * the id getter to the SDK, and starts loading interstitials and rewarded video. onAdEvent sends
 * each event to Flurry, Firebase and Adjust according to its target, then turns some ad events
 * into UnitySendMessage calls.
 */
package com.my;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lorrafen.ads.AdListener;
import com.lorrafen.ads.AdjustEventInfoHelper;
import com.lorrafen.ads.AdjustIdGetter;
import com.lorrafen.ads.BannerPosition;
import com.lorrafen.ads.EBAds;
import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * Connects the ads SDK to Unity. It forwards SDK ad events to Flurry, Firebase and Adjust, and
 * turns some of them into messages to the Unity object "LorraFenPluginWrapper".
 */
public class LorraFenWrapper implements AdListener, AdjustIdGetter {
    /**
     * Created on first use by GetInstance and handed to EBAds.sendAdjustId in Init.
     */
    private static LorraFenWrapper s_instance;
    /**
     * Cached A/B values. Each getter asks the SDK only while its field is null or empty, and each
     * setter overwrites the field and then pushes the value to the SDK.
     */
    private static String abtest_group;
    private static String abcolor_group;
    private static String abtext_group;
    private static String banner_strategy;
    /**
     * Set only by Init. While it is false, onAdEvent still forwards analytics but sends no Unity
     * messages.
     */
    public static boolean isInit = false;
    /**
     * Also set only by Init. While it is false, Flurry and the untargeted Firebase path are
     * skipped, but Adjust still gets events and the "firebase" target still logs.
     */
    public static boolean isGDPRisInit = false;

    public static LorraFenWrapper GetInstance() {
        if (s_instance == null) {
            s_instance = new LorraFenWrapper();
        }
        return s_instance;
    }

    /**
     * Both flags are set before any SDK call, so a callback that arrives while the SDK is being
     * set up already passes both checks. The last step, RequestVideo, starts the first rewarded
     * load.
     */
    public static void Init(String md5Server, boolean mbTrack) {
        isGDPRisInit = true;
        isInit = true;
        Log.e("My", "LorraFenWrapper.server" + md5Server);
        EBAds.setPartnerData(md5Server, mbTrack);
        EBAds.sendAdjustId(GetInstance());
        EnableInterCache(true);
        RequestVideo();
    }

    public static void ShowBanner() {
        EBAds.showBannerAd(BannerPosition.BOTTOM);
    }

    public static void HideBanner() {
        EBAds.hideBannerAd();
    }

    public static void EnableInterCache(boolean enable) {
        if (enable)
            EBAds.enableInterstitialAd();
        else
            EBAds.disableInterstitialAd();
    }

    public static void ShowInter(String id, boolean forced) {
        EBAds.showInterstitialAd(id, forced, null);
    }

    /**
     * Also called from the close Runnable in ShowVideo, so loading of the next video starts after
     * each one closes.
     */
    public static void RequestVideo() {
        Log.e("My", "LorrafenWrapper.RequestVideo");
        EBAds.enableRewardedVideoAd(null);
    }

    public static boolean IsVideoAvailable() {
        return EBAds.isRewardedVideoAdCached();
    }

    public static boolean IsVideoAdLoading() {
        return EBAds.isRewardedVideoAdLoading();
    }

    public static boolean IsVideoAdCachedOrLoading() {
        return EBAds.isRewardedVideoAdCachedOrLoading();
    }

    /**
     * The first Runnable tells Unity the reward was earned. The second requests a new video first
     * and then sends OnRewardedWillDisappear.
     */
    public static void ShowVideo(String id) {
        EBAds.showRewardedVideoAd(id, new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnGetReward", "");
            }
        }, new Runnable() {
            @Override
            public void run() {
                RequestVideo();
                UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnRewardedWillDisappear", "");
            }
        });
    }

    public static void ShowCrossPromo(Activity activity) {
        Log.d("My", "ShowCrossPromo");
        // Leaves without calling the SDK when the activity is finishing or already destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activity instanceof AppCompatActivity) {
            if (activity.getFragmentManager().isDestroyed()) return;
        }
        EBAds.showCrossPromoAd(activity);
    }

    public static String EbGetAbTestGroup() {
        // An empty string from the SDK is treated like null, so the SDK is asked again on each
        // call until it returns a non-empty group.
        if (TextUtils.isEmpty(abtest_group)) {
            abtest_group = EBAds.getAbTestGroup("iap_ab_testing");
            Log.e("My", "abtest_group: " + abtest_group);
        }

        return abtest_group;
    }

    /**
     * The cache is updated before the SDK call, so a later EbGetAbTestGroup returns this value
     * without asking the SDK, unless it is null or empty.
     */
    public static void EbSetAbTestGroup(String group) {
        abtest_group = group;
        EBAds.applyAbTestGroup("iap_ab_testing", abtest_group);
        Log.e("My", "set_abtest_group: " + group);
    }

    public static String EbGetTestColorGroup() {
        if (TextUtils.isEmpty(abcolor_group)) {
            abcolor_group = EBAds.getAbTestGroup("test_trial_color");
            Log.e("My", "abcolor_group: " + abcolor_group);
        }

        return abcolor_group;
    }

    public static void EbSetAbTestColorGroup(String group) {
        abcolor_group = group;
        EBAds.applyAbTestGroup("test_trial_color", abcolor_group);
        Log.e("My", "set_abcolor_group: " + group);
    }

    public static String EbGetTestTextGroup() {
        if (TextUtils.isEmpty(abtext_group)) {
            abtext_group = EBAds.getAbTestGroup("test_trial_text");
            Log.e("My", "abtext_group: " + abtext_group);
        }

        return abtext_group;
    }

    public static void EbSetAbTestTextGroup(String group) {
        abtext_group = group;
        EBAds.applyAbTestGroup("test_trial_text", abtext_group);
        Log.e("My", "set_abtext_group: " + group);
    }

    public static String GetBannerStrategy() {
        if (TextUtils.isEmpty(banner_strategy)) {
            banner_strategy = EBAds.getAbTestGroup("test_banner_position");
            Log.e("My", "banner_strategy: " + banner_strategy);
        }
        return banner_strategy;
    }

    public static void EbSetBannerStrategy(String strategy) {
        banner_strategy = strategy;
        EBAds.applyAbTestGroup("test_banner_position", banner_strategy);
    }

    public static void EbSetActiveScreen(String screen) {
        EBAds.setAppScreen(screen);
    }

    public static int EbGetInterTimeout() {
        // The second argument, 60, is the default value handed to the SDK for this key.
        return EBAds.<Integer>getExtendedParam("intertimeout_reward", 60);
    }

    public static void SendPurchase(String price, String id) {
        EBAds.sendPurchase(price, id);
    }

    public static void EbAdsSetSoundMuted(boolean muted) {
        EBAds.setMuted(muted);
    }

    /**
     * With no target, the event goes to Flurry and Firebase (only after Init) and to Adjust. A
     * named target sends it only to that service, and an unknown target acts like the empty case
     * except that Firebase is not gated. An exception from any step is caught and logged, and the
     * rest of that event's work, including the Unity messages, is skipped.
     */
    @Override
    public void onAdEvent(final String eventName, final Map<String, String> extras, final String target) {
        try {
            if (target == null || target.isEmpty()) {
                Log.e("My", "LorraFenWrapper.onAdEvent " + eventName + "; " + extras + ";");

                //Firebase Flurry
                if (isGDPRisInit) {
                    FlurryAgent.logEvent(eventName, extras);
                    FirebaseWrapper.SendEventToFirebase(eventName, extras);
                }

                //Adjust
                SendEventToAdjust(AdjustEventInfoHelper.getFor(eventName).getAdjustToken(), extras);
            } else {
                switch (target) {
                    case "flurry":
                        if (isGDPRisInit)
                            FlurryAgent.logEvent(eventName, extras);
                        break;
                    case "adjust":
                        SendEventToAdjust(AdjustEventInfoHelper.getFor(eventName).getAdjustToken(), extras);
                        break;
                    case "adjust_token":
                        // For this target eventName is itself the Adjust token, so no lookup is
                        // done.
                        SendEventToAdjust(eventName, extras);
                        break;
                    case "firebase":
                        FirebaseWrapper.SendEventToFirebase(eventName, extras);
                        break;
                    default:
                        if (isGDPRisInit)
                            FlurryAgent.logEvent(eventName, extras);
                        SendEventToAdjust(AdjustEventInfoHelper.getFor(eventName).getAdjustToken(), extras);
                        FirebaseWrapper.SendEventToFirebase(eventName, extras);
                        break;
                }
                {
                    Log.e("My", "LorraFenWrapper.onAdEvent " + eventName + "; " + extras + "; " + target);
                }
            }

            // Unity messages go out only after Init. Any name containing ad_rewarded, such as
            // ad_rewarded_failed, sends OnRewardedUpdate after the checks for specific names.
            if (isInit) {
                if (eventName.contains("ad_rewarded")) {
                    if (eventName == "ad_rewarded_cached") {
                        UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnRewardedLoad", "");
                    }
                    if (eventName == "ad_rewarded_expired") {
                        UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnRewardedExpired", "");
                    }
                    if (eventName == "ad_rewarded_impression") {
                        UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnRewardedDidAppear", "");
                    }
                    UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnRewardedUpdate", "");
                }
                if (eventName == "ad_banner_impression") {
                    UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnBannerImpression", "");
                }
                if (eventName == "ad_banner_click") {
                    UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnBannerClick", "");
                }

                // inter
                if (eventName == "ad_interstitial_impression") {
                    UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnInterDidAppear", "");
                }
                if (eventName == "ad_interstitial_click") {
                    UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnInterClick", "");
                }

                // rewarded
                if (eventName == "ad_rewarded_click") {
                    UnityPlayer.UnitySendMessage("LorraFenPluginWrapper", "OnRewardedClick", "");
                }
            }
        } catch (Exception ex) {
            Log.e("My", "OnAdEvent:" + ex.getMessage());
        }
    }

    /**
     * Does nothing when the token is null. Otherwise each extra becomes an Adjust callback
     * parameter before the event is tracked.
     */
    private void SendEventToAdjust(String eventToken, Map<String, String> extras) {
        if (eventToken != null) {
            AdjustEvent ev = new AdjustEvent(eventToken);
            if (extras != null)
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    ev.addCallbackParameter(entry.getKey(), entry.getValue());
                }
            Adjust.trackEvent(ev);
            Log.e("My", "LorraFenWrapper adjust event" + ev.toString());
        }
    }

    /* AdjustIdGetter overrides */
    @Override
    public String getAdjustId() {
        // The SDK reaches this through the AdjustIdGetter that Init passes to EBAds.sendAdjustId.
        return Adjust.getAdid();
    }
}
