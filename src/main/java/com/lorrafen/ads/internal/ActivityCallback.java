/*
 * Single-method callback that receives an Activity once one becomes available.
 */
package com.lorrafen.ads.internal;

import android.app.Activity;

public interface ActivityCallback {
    void onActivityAvailable(Activity topActivity);
}
