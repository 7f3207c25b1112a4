/*
 * Turns MoPub's rewarded video data for one ad unit into analytics values: the creative ID as is,
 * a map of up to two network identifiers stored under line_item_1 and line_item_2, and a short
 * network name. Both getLineItems and getNetworkName pick their case by matching the ad unit's
 * custom event class name against the constants below.
 */
package com.lorrafen.ads.internal;

import android.support.v4.util.ArrayMap;

import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.Map;

public final class RewardedVideoNetworks {
    private static final String ADCOLONY_CLASS = "com.mopub.mobileads.AdColonyRewardedVideo";
    private static final String APPLOVIN_CLASS = "com.mopub.mobileads.AppLovinRewardedVideo";
    /**
     * Chartboost appears only in getNetworkName, so getLineItems returns an empty map for it.
     */
    private static final String CHARTBOOST_CLASS = "com.mopub.mobileads.ChartboostRewardedVideo";
    private static final String FACEBOOK_CLASS = "com.mopub.mobileads.FacebookRewardedVideo";
    private static final String GOOGLE_PLAY_CLASS = "com.mopub.mobileads.GooglePlayServicesRewardedVideo";
    private static final String INMOBI_CLASS = "com.mopub.mobileads.InMobiRewardedVideo";
    private static final String SMAATO_CLASS = "com.mopub.mobileads.SmaatoRewardedVideo";
    private static final String UNITY_CLASS = "com.mopub.mobileads.UnityRewardedVideo";
    private static final String VUNGLE_CLASS = "com.mopub.mobileads.VungleRewardedVideo";

    /**
     * Also used only by getNetworkName; nend and YouAppi match on class names outside the MoPub
     * package, because every match compares the full class name.
     */
    private static final String IRONSOURCE_CLASS = "com.mopub.mobileads.IronSourceRewardedVideo";
    private static final String MOPUB_PLAYABLE_CLASS = "com.mopub.mobileads.MoPubRewardedPlayable";
    private static final String MOPUB_VIDEO_CLASS = "com.mopub.mobileads.MoPubRewardedVideo";
    private static final String INNERACTIVE_CLASS = "com.mopub.mobileads.InneractiveRewardedVideo";
    private static final String NEND_CLASS = "net.nend.android.mopub.customevent.NendRewardedVideoCustomEvent";
    private static final String MAIO_CLASS = "com.mopub.mobileads.MaioRewardedVideo";
    private static final String YOUAPPI_CLASS = "com.youappi.sdk.mediation.YouAppiRewardedVideo";

    /**
     * Only static methods, so no instances are created.
     */
    private RewardedVideoNetworks() {
    }

    public static String getCreativeId(String adUnitId) {
        return MoPubRewardedVideoManager.getCreativeId(adUnitId);
    }

    public static Map<String, String> getLineItems(String adUnitId) {
        // A new map is built for each call, and it stays empty when the class name is null or
        // matches no case.
        final ArrayMap<String, String> lineItems = new ArrayMap<>();
        final Map<String, String> extras = MoPubRewardedVideoManager.getServerExtras(adUnitId);
        final String className = MoPubRewardedVideoManager.getCustomEventClassName(adUnitId);
        // A switch on a null String throws NullPointerException, so the null check has to come
        // first.
        if (className != null) {
            switch (className) {
                case APPLOVIN_CLASS:
                    // Values are copied as they are, so a key missing from the extras puts null
                    // under that line item.
                    lineItems.put("line_item_1", extras.get("zone_id"));
                    break;
                case INNERACTIVE_CLASS:
                    lineItems.put("line_item_1", extras.get("appID"));
                    lineItems.put("line_item_2", extras.get("spotID"));
                    break;
                case SMAATO_CLASS:
                    lineItems.put("line_item_1", extras.get("publisherId"));
                    lineItems.put("line_item_2", extras.get("adSpaceId"));
                    break;
                case IRONSOURCE_CLASS:
                    lineItems.put("line_item_1", extras.get("applicationKey"));
                    lineItems.put("line_item_2", extras.get("placementName"));
                    break;
                case ADCOLONY_CLASS:
                    lineItems.put("line_item_1", extras.get("appId"));
                    lineItems.put("line_item_2", extras.get("zoneId"));
                    break;
                case VUNGLE_CLASS:
                    lineItems.put("line_item_1", extras.get("appId"));
                    lineItems.put("line_item_2", extras.get("pid"));
                    break;
                case FACEBOOK_CLASS:
                    lineItems.put("line_item_1", extras.get("placement_id"));
                    break;
                case GOOGLE_PLAY_CLASS:
                    lineItems.put("line_item_1", extras.get("adunit"));
                    break;
                case INMOBI_CLASS:
                    lineItems.put("line_item_1", extras.get("accountid"));
                    lineItems.put("line_item_2", extras.get("placementid"));
                    break;
                case UNITY_CLASS:
                    // For example, the Unity class with gameId "a" and zoneId "b" gives
                    // line_item_1 = "a" and line_item_2 = "b".
                    lineItems.put("line_item_1", extras.get("gameId"));
                    lineItems.put("line_item_2", extras.get("zoneId"));
                    break;
            }
        }
        return lineItems;
    }

    public static String getNetworkName(String adUnitId) {
        final String className = MoPubRewardedVideoManager.getCustomEventClassName(adUnitId);
        // Null when MoPub has no custom event class for this ad unit.
        if (className == null) return null;
        switch (className) {
            case APPLOVIN_CLASS: return "applovin";
            case INNERACTIVE_CLASS: return "inneractive";
            case IRONSOURCE_CLASS: return "ironsource";
            case SMAATO_CLASS: return "smaato";
            case ADCOLONY_CLASS: return "adcolony";
            case CHARTBOOST_CLASS: return "chartboost";
            case FACEBOOK_CLASS: return "facebook";
            // The Google Play Services class is reported as "admob".
            case GOOGLE_PLAY_CLASS: return "admob";
            case INMOBI_CLASS: return "inmobi";
            case UNITY_CLASS: return "unity";
            case VUNGLE_CLASS: return "vungle";
            // MoPub's own playable and video classes both map to "mopub".
            case MOPUB_PLAYABLE_CLASS:
            case MOPUB_VIDEO_CLASS: return "mopub";
            case MAIO_CLASS: return "maio";
            case NEND_CLASS: return "nend";
            case YOUAPPI_CLASS: return "youappi";
            // Any class name not listed is returned in full, so new networks still show up in
            // analytics.
            default: return className;
        }
    }
}
