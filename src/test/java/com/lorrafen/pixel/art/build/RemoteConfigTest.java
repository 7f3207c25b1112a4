/*
 * Checks the remote config as the app sees it. The backend's config reply is loaded, listeners are
 * told, and A/B groups and extended params are read from it, with defaults for unknown names. A
 * group applied on the device goes out with the next session's ab_apply request, and comes back in
 * a later session's config. A second test builds RemoteConfig straight from JSON strings.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.ConfigListener;
import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.internal.RateConfig;
import com.lorrafen.ads.internal.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The config fetched from the backend, its extended params and A/B groups.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest extends WithBackend {

    @Test
    public void configIsFetchedAndAnsweredAgainForTheFirebaseConfig() throws Exception {
        ActivityController<PixelMainActivity> launcher = AppHarness.startAppAndAcceptTerms();
        AtomicInteger updates = new AtomicInteger();
        // This listener stays registered, so it counts every load; the anonymous one below removes
        // itself on the first call.
        EBAds.registerConfigListener(updates::incrementAndGet);
        // A listener may unregister itself from its own callback.
        EBAds.registerConfigListener(new ConfigListener() {
            @Override
            public void onConfigUpdated() {
                EBAds.unregisterConfigListener(this);
            }
        });

        // The reply to firebase_config is a config too, so the config is loaded twice.
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_config_loaded") == 2);
        assertNotNull(backend.getLastFirebaseConfig());
        // At least two, one per load, since the counting listener is never removed; more calls are
        // allowed.
        assertTrue(updates.get() >= 2);

        // A/B groups and extended params come from the server's config; unknown names get defaults.
        assertEquals("green", EBAds.getAbTestGroup("test_trial_color"));
        assertEquals("", EBAds.getAbTestGroup("no_such_test"));
        assertEquals(Integer.valueOf(45), EBAds.getExtendedParam("intertimeout_reward", Integer.class));
        // The overload with a default returns that default for an unknown name, while the overload
        // with a class returns null.
        assertEquals(Integer.valueOf(60), EBAds.getExtendedParam("no_such_param", 60));
        assertNull(EBAds.getExtendedParam("no_such_param", Integer.class));

        // A group applied on the device is posted with the next session's config and served back.
        EBAds.applyAbTestGroup("test_trial_color", "blue");
        AppHarness.newSession(launcher);
        // The device is identified by the google_ad_id of its ab_apply request, which is also the
        // key the backend's groups are looked up by.
        String device = AppHarness.waitFor(() -> backend.getLastRequest("ab_apply")).get("google_ad_id");
        assertEquals("blue", backend.getAbGroups(device).get("test_trial_color"));
        // A second session is needed: the first posts the group, and the next fetches a config
        // that carries it.
        AppHarness.newSession(launcher);
        AppHarness.waitFor(() -> "blue".equals(EBAds.getAbTestGroup("test_trial_color")));
    }

    @Test
    public void rateConfigFallsBackToTheDefaultWhenAds1IsNoObject() throws Exception {
        // An ads1 of null is no object, so the rate settings must come out equal to a fresh
        // RateConfig's default start.
        assertEquals(new RateConfig().getStart(), new RemoteConfig("{\"ads1\": null}").getRate().getStart());
        assertEquals(3, new RemoteConfig("{\"ads1\": {\"rate\": {\"start\": 3}}}").getRate().getStart());
    }
}
