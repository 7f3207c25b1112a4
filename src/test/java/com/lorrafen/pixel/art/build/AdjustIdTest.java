/*
 * Checks that EBAds.sendAdjustId keeps polling its getter until the getter returns an id. The id
 * is then posted to the backend under the device's advertising id, and partner data set earlier
 * shows up as is_old_user in that post. The getter counts its calls and returns whatever the
 * AtomicReference holds, so the test controls when an id appears.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrafen.ads.EBAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Adjust id posted once the getter has one, and partner data marking an old user.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustIdTest extends WithBackend {

    @Test
    public void adjustIdIsPostedOnceKnownAndPartnerDataMarksOldUser() throws Exception {
        AppHarness.startAppAndAcceptTerms();
        // The backend stores the adid under this advertising id, so it serves as the lookup key
        // below.
        String device = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();

        // Set before sendAdjustId so that the post carries it. The final assertion expects
        // is_old_user to be "1".
        EBAds.setPartnerData("partner", true);
        AtomicInteger asked = new AtomicInteger();
        AtomicReference<String> adjustId = new AtomicReference<>();
        // Returns null until the test sets an id, and counts every call it receives.
        EBAds.sendAdjustId(() -> {
            asked.incrementAndGet();
            return adjustId.get();
        });
        // The id is set only after the first ask, so the test exercises the retry rather than an
        // immediate success.
        AppHarness.waitFor(() -> asked.get() > 0);
        adjustId.set("adjust-id-1");

        // The getter is asked again every second until it has an id.
        AppHarness.waitFor(() -> {
            // Each wait round moves the looper one second, which is the retry interval the comment
            // above describes. waitFor ends once getAdid returns non-null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return backend.getAdid(device);
        });
        assertEquals("adjust-id-1", backend.getAdid(device));
        assertEquals("1", backend.getLastRequest("adid").get("is_old_user"));
    }
}
