// Stand-in for the MoPub SDK class MoPubLog: a plain stand-in that lets the app's code run; no ads
// are fetched. The level is set on the java.util.logging logger named "com.mopub".
package com.mopub.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MoPubLog {
    private static final Logger LOGGER = Logger.getLogger("com.mopub");

    public static void setSdkHandlerLevel(Level level) {
        LOGGER.setLevel(level);
    }
}
