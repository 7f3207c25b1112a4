package com.lorrafen.ads;

import java.util.Map;

/**
 * Receives every analytics event of the SDK, set through {@link EBAds#setAdListener(AdListener)}.
 */
public interface AdListener {

    /**
     * @param event  event name
     * @param params event parameters, may be null
     * @param target the analytics service the event is meant for; null or empty means all of them
     */
    void onAdEvent(String event, Map<String, String> params, String target);
}
