/*
 * Maps a MoPub interstitial's custom event class name to a short ad network label, and copies that
 * network's identifying server extras into numbered line item parameters. Both public methods read
 * the class name from the interstitial's view. Each compares it by exact string match against the
 * constants, so a name that differs in any character, such as one in another package, falls to the
 * default branch. The two lookups are independent, and InterstitialAdTracker adds the results of
 * both to its event payloads.
 */
package com.lorrafen.ads.internal;

import android.support.v4.util.ArrayMap;

import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

/**
 * Final with a private constructor, so it only serves as a holder for static lookups.
 */
public final class AdNetworkResolver {

    /**
     * Each name must be a compile-time constant to be usable as a case label in the string
     * switches below. Adding a network means adding a constant here and a case in one or both
     * switches.
     */
    private static final String adColonyClassName = "com.mopub.mobileads.AdColonyInterstitial";
    private static final String amazonClassName = "com.mopub.mobileads.AmazonEventInterstitial";
    private static final String applovinClassName = "com.mopub.mobileads.AppLovinInterstitial";
    private static final String chartboostClassName = "com.mopub.mobileads.ChartboostInterstitial";
    private static final String facebookClassName = "com.mopub.mobileads.FacebookInterstitial";
    private static final String flurryClassName = "com.mopub.mobileads.FlurryCustomEventInterstitial";
    private static final String googlePlayClassName = "com.mopub.mobileads.GooglePlayServicesInterstitial";
    private static final String inMobiClassName = "com.mopub.mobileads.InMobiInterstitial";
    private static final String inneractiveClassName = "com.mopub.mobileads.InneractiveInterstitial";
    private static final String ironSourceClassName = "com.mopub.mobileads.IronSourceInterstitial";
    private static final String millennialClassName = "com.mopub.mobileads.MillennialInterstitial";
    private static final String presageClassName = "com.mopub.mobileads.PresageEventInterstitial";
    private static final String htmlClassName = "com.mopub.mobileads.HtmlInterstitial";
    private static final String mraidClassName = "com.mopub.mraid.MraidInterstitial";
    private static final String rewardedMraidClassName = "com.mopub.mraid.RewardedMraidInterstitial";
    private static final String vastVideoClassName = "com.mopub.mobileads.VastVideoInterstitial";
    private static final String rewardedVastVideoClassName = "com.mopub.mobileads.RewardedVastVideoInterstitial";
    private static final String smaatoClassName = "com.mopub.mobileads.SmaatoInterstitial";
    private static final String smaatoVideoClassName = "com.mopub.mobileads.SmaatoVideo";
    private static final String unityClassName = "com.mopub.mobileads.UnityInterstitial";
    private static final String vungleClassName = "com.mopub.mobileads.VungleInterstitial";
    private static final String maioClassName = "com.mopub.mobileads.MaioInterstitial";
    private static final String yandexClassName = "com.mopub.mobileads.YandexInterstitial";
    private static final String youAppiVideoClassName = "com.youappi.sdk.mediation.YouAppiInterstitialVideo";
    private static final String youAppiAdClassName = "com.youappi.sdk.mediation.YouAppiInterstitialAd";
    private static final String nendClassName = "net.nend.android.mopub.customevent.NendInterstitialVideoCustomEvent";

    private AdNetworkResolver() {
    }

    /**
     * Returns null when the view reports no class name, and the network label for a known class.
     * Any other class name is returned unchanged, so an unmapped adapter still appears in
     * analytics under its full name. Example: "com.mopub.mobileads.AppLovinInterstitial" yields
     * "applovin".
     */
    public static String resolveNetworkName(MoPubInterstitial interstitial) {
        String networkName;
        // Reads the class name through getView(), so the interstitial and its view must be
        // non-null here.
        String className = interstitial.getView().getCustomEventClassName();
        // Checked before the switch because a string switch on null throws NullPointerException.
        if (className == null) {
            return null;
        }

        // Labels are fixed analytics names, not derived from the class names: the Google Play
        // class yields "admob" and the Presage class yields "ogury".
        switch (className) {
            case adColonyClassName:
                networkName = "adcolony";
                break;
            case amazonClassName:
                networkName = "amazon";
                break;
            case applovinClassName:
                networkName = "applovin";
                break;
            case chartboostClassName:
                networkName = "chartboost";
                break;
            case facebookClassName:
                networkName = "facebook";
                break;
            case flurryClassName:
                networkName = "flurry";
                break;
            case googlePlayClassName:
                networkName = "admob";
                break;
            case inMobiClassName:
                networkName = "inmobi";
                break;
            case inneractiveClassName:
                networkName = "inneractive";
                break;
            case ironSourceClassName:
                networkName = "ironsource";
                break;
            case millennialClassName:
                networkName = "millenial";
                break;
            case presageClassName:
                networkName = "ogury";
                break;
            // The HTML, MRAID, rewarded MRAID, VAST video and rewarded VAST video classes all fall
            // through to the single label "mopub".
            case htmlClassName:
            case mraidClassName:
            case rewardedMraidClassName:
            case vastVideoClassName:
            case rewardedVastVideoClassName:
                networkName = "mopub";
                break;
            case smaatoClassName:
            case smaatoVideoClassName:
                networkName = "smaato";
                break;
            case unityClassName:
                networkName = "unity";
                break;
            case vungleClassName:
                networkName = "vungle";
                break;
            case maioClassName:
                networkName = "maio";
                break;
            case yandexClassName:
                networkName = "yandex";
                break;
            case youAppiVideoClassName:
            case youAppiAdClassName:
                networkName = "youappi";
                break;
            case nendClassName:
                networkName = "nend";
                break;
            // Any class not listed, including a newly added adapter, is passed through as its full
            // class name.
            default:
                networkName = className;

        }
        return networkName;
    }

    /**
     * Returns a new map holding at most two entries, "line_item_1" and "line_item_2", copied from
     * the server extras under the keys that network uses. The map is empty when the class name is
     * null or has no case below. Example: for the AdColony class, the extras appId and zoneId
     * become line_item_1 and line_item_2.
     */
    public static Map<String, String> buildLineItemParams(MoPubInterstitial interstitial) {
        Map<String, String> params = new ArrayMap<>();
        // Extras are fetched before the null check but are only read inside a matching case.
        Map<String, String> serverExtras = interstitial.getServerExtras();
        String className = interstitial.getView().getCustomEventClassName();
        // Returns an empty map rather than null, so callers can pass the result straight to
        // putAll.
        if (className == null) {
            return params;
        }
        // Only the networks listed here get line items. Several networks labelled by
        // resolveNetworkName reach the default branch and yield none: Presage, maio, Yandex,
        // YouAppi, nend and MoPub's own formats. Key names differ per network, including in case
        // (appId against appID), so each key must match the extras exactly.
        switch (className) {
            case amazonClassName:
                params.put("line_item_1", serverExtras.get("appKey"));
                break;
            case adColonyClassName:
                params.put("line_item_1", serverExtras.get("appId"));
                params.put("line_item_2", serverExtras.get("zoneId"));
                break;
            case applovinClassName:
                params.put("line_item_1", serverExtras.get("zone_id"));
                break;
            case googlePlayClassName:
                params.put("line_item_1", serverExtras.get("adUnitID"));
                break;
            case flurryClassName:
                params.put("line_item_1", serverExtras.get("apiKey"));
                params.put("line_item_2", serverExtras.get("adSpaceName"));
                break;
            case facebookClassName:
                params.put("line_item_1", serverExtras.get("placement_id"));
                break;
            case inMobiClassName:
                params.put("line_item_1", serverExtras.get("accountid"));
                params.put("line_item_2", serverExtras.get("placementid"));
                break;
            case millennialClassName:
                params.put("line_item_1", serverExtras.get("adUnitID"));
                params.put("line_item_2", serverExtras.get("dcn"));
                break;
            case vungleClassName:
                params.put("line_item_1", serverExtras.get("appId"));
                params.put("line_item_2", serverExtras.get("pid"));
                break;
            case unityClassName:
                params.put("line_item_1", serverExtras.get("gameId"));
                params.put("line_item_2", serverExtras.get("zoneId"));
                break;
            case inneractiveClassName:
                params.put("line_item_1", serverExtras.get("appID"));
                params.put("line_item_2", serverExtras.get("spotID"));
                break;
            case ironSourceClassName:
                params.put("line_item_1", serverExtras.get("applicationKey"));
                params.put("line_item_2", serverExtras.get("placementName"));
                break;
            case smaatoClassName:
            case smaatoVideoClassName:
                params.put("line_item_1", serverExtras.get("publisherId"));
                params.put("line_item_2", serverExtras.get("adSpaceId"));
                break;
            // Unlisted classes leave the map empty.
            default:
                break;

        }
        return params;
    }
}
