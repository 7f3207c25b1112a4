/*
 * One test compares pairs of version strings through compareTo and checks each result. The other
 * loads a page through Robolectric's WebView shadow, checks that a link is taken over by the
 * client, idles the main looper for the finished callback, and checks the view is destroyed at the
 * end.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.yandex.mobile.ads.c.b;
import com.yandex.mobile.ads.d.a.f;
import com.yandex.mobile.ads.d.b_2;
import com.yandex.mobile.ads.y;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The Yandex version comparison and the page loader.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexPiecesTest {

    /**
     * compareTo's result is returned as is, so the checks below expect exactly -1, 0 or 1, not
     * just the sign.
     */
    private static int compare(String left, String right) {
        return new b(left).compareTo(new b(right));
    }

    @Test
    public void versionsCompareBySegmentsThenQualifier() {
        assertEquals(0, compare("1.2", "1.2.0"));
        // Segments compare as numbers, 10 against 9; text order would instead put "1.10" before
        // "1.9".
        assertEquals(1, compare("1.10", "1.9"));
        assertEquals(-1, compare("1.0-SNAPSHOT", "1.0-rc"));
        assertEquals(-1, compare("1.0-rc", "1.0"));
        assertEquals(1, compare("1.0", "1.0-snapshot"));
        // A malformed version is lower than any well formed one.
        assertEquals(-1, compare("beta", "0.1"));
        // Even the empty string counts as malformed and sorts lowest.
        assertEquals(-1, compare("", "1.0"));
        assertEquals(-1, compare("1..2", "1.0"));
    }

    @Test
    public void pageLoadsStaysAndReportsFinished() {
        y webView = new y(RuntimeEnvironment.getApplication());
        AtomicReference<WebView> finished = new AtomicReference<>();
        // The listener stores the view it is handed, so the reference shows both whether it was
        // called and with which view.
        b_2 listener = finished::set;
        f loader = new f(webView, listener);

        ShadowWebView page = shadowOf(webView);
        // These callbacks are switched on before loading, so the loadUrl below runs the client's
        // page-started and page-finished callbacks.
        page.performSuccessfulPageLoadClientCallbacks();
        loader.a("https://ads.example/page.html");
        assertEquals("https://ads.example/page.html", page.getLastLoadedUrl());
        // A true result means the client takes the link and the view does not navigate to it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));

        // Nothing arrives until the main looper is idled, so the finish report is posted rather
        // than made during loading.
        assertNull(finished.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(webView, finished.get());

        // The no-argument a() is called last, after which the shadow records the destroy.
        loader.a();
        assertTrue(page.wasDestroyCalled());
    }
}
