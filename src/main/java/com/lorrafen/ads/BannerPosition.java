/*
 * Pairs each banner placement with a Gravity value for layout and a lowercase name for event
 * parameters.
 */
package com.lorrafen.ads;

import android.view.Gravity;

/**
 * Where the banner is placed on the screen.
 */
public enum BannerPosition {
    /**
     * Both values combine a vertical edge with horizontal centering, so the banner stays centered
     * across the screen width.
     */
    TOP(Gravity.TOP | Gravity.CENTER_HORIZONTAL, "top"),
    BOTTOM(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, "bottom");

    private final int position;
    private final String paramName;

    BannerPosition(int position, String paramName) {
        this.position = position;
        this.paramName = paramName;
    }

    /**
     * @return the gravity of the banner in the activity's content FrameLayout
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return the position as reported in event params
     */
    public String getName() {
        return paramName;
    }
}
