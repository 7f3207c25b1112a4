// Stand-in for a Yandex ads interface: told when a WebView's page has finished loading.
package com.yandex.mobile.ads.d;

import android.webkit.WebView;

public interface b_2 {
    void a(WebView webView);
}
