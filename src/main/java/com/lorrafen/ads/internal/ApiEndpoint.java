/*
 * Names each backend call; sendApiRequest sends the path string as the action field, and replies
 * and log lines are tagged with the constant.
 */
package com.lorrafen.ads.internal;

/**
 * API endpoint actions.
 */

public enum ApiEndpoint {

    GET_CONFIG("config"),
    GET_CROSS_PROMO_CONFIG("promo"),
    POST_ADJUST_ID("adid"),
    POST_IN_APP("inapp"),
    TERMS("terms"),
    POST_FIREBASE_CONFIG("firebase_config"),
    POST_AB_GROUPS("ab_apply");

    private final String path;

    ApiEndpoint(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
