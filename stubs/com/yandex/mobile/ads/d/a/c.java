// Stand-in for a Yandex ads interface: a page loader that loads a URL, takes a page listener and
// ends the page.
package com.yandex.mobile.ads.d.a;

import com.yandex.mobile.ads.d.b_2;

public interface c {
    void a(String url);

    void a(b_2 listener);

    void a();
}
