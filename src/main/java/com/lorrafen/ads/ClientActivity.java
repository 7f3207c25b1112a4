package com.lorrafen.ads;

/**
 * Marks the app's own activity. Once an activity with this marker is resumed again, the SDK knows
 * that an ad has been closed and the app is back.
 */
public interface ClientActivity {
}
