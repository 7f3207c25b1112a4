/*
 * Drives purchase verification against the backend from WithBackend once terms are accepted. Each
 * verify call should end INVALID, VALID or FAILED as the backend is left unpaid, set paid or
 * stopped, and a sent purchase should reach the backend as an inapp request.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.PurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Purchases verified by the backend, which answers unpaid unless the test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends WithBackend {

    /**
     * Turns the callback into a return value: the callback stores the state in the reference, and
     * waitFor polls the reference until it is set.
     */
    private static PurchaseState verify() throws Exception {
        AtomicReference<PurchaseState> state = new AtomicReference<>();
        EBAds.verifyPurchase("{\"productId\":\"coins_100\"}", "signature", state::set);
        return AppHarness.waitFor(state::get);
    }

    @Test
    public void purchaseIsInvalidValidOrFailedAsTheServerAnswers() throws Exception {
        AppHarness.startAppAndAcceptTerms();

        assertEquals(PurchaseState.INVALID, verify());
        assertEquals("{\"productId\":\"coins_100\"}", backend.getLastRequest("inapp").get("purchase"));

        backend.setPurchaseValid(true);
        assertEquals(PurchaseState.VALID, verify());

        EBAds.sendPurchase("coins_200", "{\"productId\":\"coins_200\"}");
        // The purchase JSON of coins_200 in the last inapp request shows that sendPurchase reached
        // the backend.
        AppHarness.waitFor(() -> "coins_200".equals(backend.getLastRequest("inapp").get("purchase")));

        // With the backend stopped the request itself fails, so the state is FAILED rather than
        // INVALID.
        backend.stop();
        assertEquals(PurchaseState.FAILED, verify());
    }
}
