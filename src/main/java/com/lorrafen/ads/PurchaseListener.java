/*
 * Callback that takes one PurchaseState: VALID, INVALID or FAILED.
 */
package com.lorrafen.ads;

/**
 * Receives the result of {@link EBAds#verifyPurchase(String, String, PurchaseListener)}.
 */
public interface PurchaseListener {

    void onPurchaseVerified(PurchaseState state);
}
