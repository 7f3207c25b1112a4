// Stand-in for the MoPub SDK interface SdkInitializationListener: a plain stand-in that lets the
// app's code run; no ads are fetched.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
