// Stand-in for the MoPub SDK enum MoPubErrorCode: a plain stand-in that lets the app's code run; no
// ads are fetched. EXPIRED is the code the app names; MISSING_AD_UNIT_ID is what the stand-ins
// report when a load has no ad unit id.
package com.mopub.mobileads;

/**
 * Two codes here; MoPub's enum has many more, such as NO_FILL.
 */
public enum MoPubErrorCode {
    EXPIRED,
    MISSING_AD_UNIT_ID
}
