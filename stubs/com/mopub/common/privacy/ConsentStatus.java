// Stand-in for the MoPub SDK enum ConsentStatus: a plain stand-in that lets the app's code run; no
// ads are fetched. A plain consent model: not yet answered, or granted.
package com.mopub.common.privacy;

/**
 * Two values here; MoPub's enum also has EXPLICIT_NO and more.
 */
public enum ConsentStatus {
    UNKNOWN,
    EXPLICIT_YES
}
