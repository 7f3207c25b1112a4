/*
 * Maps a MoPub banner's custom event class name to a short network label and to that network's
 * identifying server extras, returned as line_item_1 and line_item_2 entries. Both methods switch
 * on the same class-name constants, but the label table covers more classes than the params table:
 * Nend and Yandex get a label but no params. Unknown classes fall through, so params come back
 * empty and the label is the class name itself.
 */
package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.mopub.mobileads.MoPubView;

import java.util.Map;

/**
 * Utility class, providing static functions for MoPub Banner view.
 */
@SuppressWarnings("ConstantConditions")
public final class MoPubBannerUtils {

    /**
     * These are fully qualified adapter class names as reported by getCustomEventClassName, and
     * the switches match them exactly. A class under any other name falls to the default branch.
     */
    private static final String AMAZON_BANNER = "com.mopub.mobileads.AmazonEventBanner";
    private static final String APPLOVIN_BANNER = "com.mopub.mobileads.AppLovinBanner";
    private static final String FACEBOOK_BANNER = "com.mopub.mobileads.FacebookBanner";
    private static final String FLURRY_BANNER = "com.mopub.mobileads.FlurryCustomEventBanner";
    private static final String GOOGLE_PLAY_SERVICES_BANNER = "com.mopub.mobileads.GooglePlayServicesBanner";
    private static final String HTML_BANNER = "com.mopub.mobileads.HtmlBanner";
    private static final String MRAID_BANNER = "com.mopub.mraid.MraidBanner";
    private static final String INMOBI_BANNER = "com.mopub.mobileads.InMobiBanner";
    private static final String INNERACTIVE_BANNER = "com.mopub.mobileads.InneractiveBanner";
    private static final String INNERACTIVE_RECTANGLE = "com.mopub.mobileads.InneractiveRectangle";
    private static final String MILLENNIAL_BANNER = "com.mopub.mobileads.MillennialBanner";
    private static final String SMAATO_BANNER = "com.mopub.mobileads.SmaatoBanner";
    private static final String NEND_BANNER = "com.mopub.mobileads.NendBannerCustomEvent";
    private static final String YANDEX_BANNER = "com.mopub.mobileads.YandexBanner";

    private MoPubBannerUtils() {
        // Not instantiatable
    }

    /**
     * <p>Method wrapper, which extracts line item params from mopub banner view.</p>
     *
     * @param banner - is MoPub banner view.
     * @return Map of line item parameters for a certain network.
     */
    @NonNull
    public static Map<String, String> getLineItemParams(@NonNull final MoPubView banner) {
        // The returned map holds at most two entries and is returned even when nothing matched, so
        // callers never get null.
        final Map<String, String> result = new ArrayMap<>();

        // A key absent from extras stores null under the line item name rather than leaving the
        // entry out. For example, Facebook without placement_id gives {line_item_1=null}.
        final Map<String, String> extras = banner.getServerExtras();
        final String eventClassName = banner.getCustomEventClassName();

        // A null class name skips the switch and returns the empty map.
        if (eventClassName != null) {
            switch (eventClassName) {
                case AMAZON_BANNER: {
                    result.put("line_item_1", extras.get("appKey"));
                    break;
                }
                case APPLOVIN_BANNER: {
                    result.put("line_item_1", extras.get("zone_id"));
                    break;
                }
                case FACEBOOK_BANNER: {
                    result.put("line_item_1", extras.get("placement_id"));
                    break;
                }
                // Networks that need two identifiers fill line_item_2 as well, while every matched
                // case fills line_item_1 with the first.
                case FLURRY_BANNER: {
                    result.put("line_item_1", extras.get("apiKey"));
                    result.put("line_item_2", extras.get("adSpaceName"));
                    break;
                }
                case GOOGLE_PLAY_SERVICES_BANNER: {
                    result.put("line_item_1", extras.get("adUnitID"));
                    break;
                }
                case INMOBI_BANNER: {
                    result.put("line_item_1", extras.get("accountid"));
                    result.put("line_item_2", extras.get("placementid"));
                    break;
                }
                // The banner and rectangle Inneractive adapters share the same appID and spotID
                // extras.
                case INNERACTIVE_BANNER:
                case INNERACTIVE_RECTANGLE: {
                    result.put("line_item_1", extras.get("appID"));
                    result.put("line_item_2", extras.get("spotID"));
                    break;
                }
                // Millennial reads adUnitID like Google Play Services, but adds dcn as a second
                // item.
                case MILLENNIAL_BANNER: {
                    result.put("line_item_1", extras.get("adUnitID"));
                    result.put("line_item_2", extras.get("dcn"));
                    break;
                }
                case SMAATO_BANNER: {
                    result.put("line_item_1", extras.get("publisherId"));
                    result.put("line_item_2", extras.get("adSpaceId"));
                    break;
                }
                // MoPub's own HTML and MRAID banners, plus Nend, Yandex and unknown classes,
                // contribute no params.
                case HTML_BANNER:
                case MRAID_BANNER:
                default: {
                    break;
                }
            }
        }

        return result;
    }

    @Nullable
    public static String getNetworkName(@NonNull final MoPubView banner) {
        // Uses the same class-name switch as getLineItemParams, but returns a short lowercase
        // label instead of extras.
        final String eventClassName = banner.getCustomEventClassName();

        if (eventClassName == null) {
            return null;
        }

        switch (eventClassName) {
            case AMAZON_BANNER: {
                return "amazon";
            }
            case APPLOVIN_BANNER: {
                return "applovin";
            }
            case FACEBOOK_BANNER: {
                return "facebook";
            }
            case FLURRY_BANNER: {
                return "flurry";
            }
            case GOOGLE_PLAY_SERVICES_BANNER: {
                // The Google Play Services adapter is reported as admob, not by its class name.
                return "admob";
            }
            case INMOBI_BANNER: {
                return "inmobi";
            }
            case INNERACTIVE_BANNER:
            case INNERACTIVE_RECTANGLE: {
                return "inneractive";
            }
            case MILLENNIAL_BANNER: {
                return "millenial";
            }
            case SMAATO_BANNER: {
                return "smaato";
            }
            case NEND_BANNER: {
                return "nend";
            }
            case YANDEX_BANNER: {
                return "yandex";
            }
            // Both MoPub-served formats collapse to the single label mopub.
            case HTML_BANNER:
            case MRAID_BANNER: {
                return "mopub";
            }
            // Unrecognised adapters yield their full class name, so the label is non-null whenever
            // the class name is.
            default: {
                // Some other banner
                return eventClassName;
            }
        }
    }
}
