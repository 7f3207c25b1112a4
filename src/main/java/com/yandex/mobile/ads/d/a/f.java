/*
 * Loads a URL into the given y instance through a WebViewClient that keeps it on that page and
 * notifies a b_2 listener when loading finishes. The client holds the listener only through a
 * WeakReference, so the loader does not keep it alive, and each call to a(b_2) replaces it. The
 * client is attached just before each load. The finish notification is handed to an a_2 instance
 * rather than called directly.
 */
package com.yandex.mobile.ads.d.a;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yandex.mobile.ads.y;
import com.yandex.mobile.ads.d.b_2;
import com.yandex.mobile.ads.g.a_2;

import java.lang.ref.WeakReference;

public final class f implements c {
    private final a b;
    private final y a_4;

    public f(
            @NonNull y webView,
            @NonNull b_2 listener
    ) {
        this.a_4 = webView;
        this.b = new a();
        a(listener);
    }

    @Override
    public final void a(@NonNull String url) {
        // Attaching the client before a_4.a starts the load makes its callbacks apply to this
        // page.
        a_4.setWebViewClient(this.b);
        a_4.a(url);
    }

    @Override
    public final void a(@NonNull b_2 listener) {
        b.a(listener);
    }

    @Override
    public final void a() {
        a_4.e();
    }

    static final class a extends WebViewClient {
        @NonNull
        private final a_2 a_4;
        @Nullable
        private WeakReference<b_2> b;

        a() {
            this.a_4 = new a_2();
        }

        final void a(@NonNull b_2 listener) {
            // A new WeakReference replaces the previous one, so only the most recent listener is
            // notified.
            this.b = new WeakReference<b_2>(listener);
        }

        // Blocks any navigation away from the loaded page
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Object[] args = new Object[]{errorCode, description};
        }

        @Override
        public final void onPageFinished(final WebView view, String url) {
            // The listener call runs inside a Runnable given to a_2.a, and the weak reference is
            // read only when that Runnable runs.
            a_4.a(new Runnable() {
                @Override
                public final void run() {
                    // b is null until a listener is set, and get returns null once the listener
                    // has been collected; in either case the finish event is dropped.
                    if (b != null) {
                        b_2 listener = b.get();
                        if (listener != null) {
                            listener.a(view);
                        }
                    }
                }
            });
        }
    }
}
