// Stand-in for a Yandex ads WebView: a(url) loads the page, e() ends it.
package com.yandex.mobile.ads;

import android.content.Context;
import android.webkit.WebView;

public class y extends WebView {
    public y(Context context) {
        super(context);
    }

    public void a(String url) {
        loadUrl(url);
    }

    public void e() {
        destroy();
    }
}
