// Stand-in for the MoPub SDK interface ConsentStatusChangeListener: a plain stand-in that lets the
// app's code run; no ads are fetched.
package com.mopub.common.privacy;

public interface ConsentStatusChangeListener {
    void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus,
                              boolean canCollectPersonalInformation);
}
