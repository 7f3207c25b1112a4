package com.lorrafen.ads;

/**
 * Result of a purchase verification.
 */
public enum PurchaseState {
    // The server confirmed the purchase
    VALID,
    // The server rejected the purchase
    INVALID,
    // The request failed or the reply could not be read
    FAILED
}
