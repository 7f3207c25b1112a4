/*
 * Callback interface with one no-argument method, run after config updates.
 */
package com.lorrafen.ads;

/**
 * Notified each time the SDK config has been updated.
 */
public interface ConfigListener {

    void onConfigUpdated();
}
