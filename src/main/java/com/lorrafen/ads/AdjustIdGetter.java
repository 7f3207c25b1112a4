/*
 * Single-method callback that hands the SDK an Adjust device id on demand.
 */
package com.lorrafen.ads;

/**
 * Supplies the Adjust device id. It is asked repeatedly until it returns a non-empty id.
 */
public interface AdjustIdGetter {

    String getAdjustId();
}
