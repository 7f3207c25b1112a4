/*
 * Checks that a process whose name ends in ":Metrica" starts without the ad SDK. The test
 * registers the current pid under that name with the shadow ActivityManager, and only then asks
 * for the application, so that its creation already sees the name. It then checks the SDK's state
 * and the log, and that init with a null application is logged and refused.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.internal.TermsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;

/**
 * In Yandex Metrica's ":Metrica" process the app starts without the ad SDK, and init refuses
 * a null application. The application is created lazily, so the process name is in place before
 * PixelApplication.onCreate.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MetricaProcessTest {

    @Test
    public void metricaProcessSkipsTheSdk() {
        ActivityManager.RunningAppProcessInfo metrica = new ActivityManager.RunningAppProcessInfo();
        metrica.pid = Process.myPid();
        metrica.processName = "com.lorrafen.pixel.art.build:Metrica";
        // Shadow.newInstanceOf gives the ActivityManager whose shadow holds the process list. The
        // list must be set before getApplication below, because with lazy loading that call is
        // what creates the application.
        shadowOf(Shadow.newInstanceOf(ActivityManager.class)).setProcesses(Collections.singletonList(metrica));

        Application app = RuntimeEnvironment.getApplication();

        assertTrue(EBAds.isYandexMetricaProcess(app));
        assertNull(TermsManager.getInstance());
        assertFalse(EBAds.isTermsConsented());
        // A count of zero shows that no PixelApplication.onCreate line was logged in this process.
        assertEquals(0, AppHarness.logged("My", "PixelApplication.onCreate"));

        // A null application is refused with a log line, before the process check could throw.
        EBAds.init(null, null);
        // Exactly one line, so the null check answered and init went no further.
        assertEquals(1, AppHarness.logged("EBAds", "Failed to init AD module: Application is null"));
    }
}
