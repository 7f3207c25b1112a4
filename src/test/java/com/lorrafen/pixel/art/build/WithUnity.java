/*
 * startUnity starts the app and accepts the terms, then waits until the "My" log shows onAdEvent
 * ad_config_loaded. Only then does it create and resume PixelMainActivity1, returning its
 * controller so tests can drive later lifecycle steps.
 */
package com.lorrafen.pixel.art.build;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test classes of the ads Unity shows extend this: the app starts against the backend replacement,
 * the terms are accepted and, once the config is loaded, Unity's activity runs.
 */
public abstract class WithUnity extends WithBackend {

    protected static ActivityController<PixelMainActivity1> startUnity() throws Exception {
        AppHarness.startAppAndAcceptTerms();
        AppHarness.waitFor(() -> AppHarness.logged("My", "onAdEvent ad_config_loaded") > 0);
        return Robolectric.buildActivity(PixelMainActivity1.class).setup();
    }
}
