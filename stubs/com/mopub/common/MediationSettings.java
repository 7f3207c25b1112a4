// Stand-in for the MoPub SDK interface MediationSettings: a plain stand-in that lets the app's
// code run; no ads are fetched. Marks the per-network settings handed to SdkConfiguration.
package com.mopub.common;

public interface MediationSettings {
}
