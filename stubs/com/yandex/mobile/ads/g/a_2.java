// Stand-in for a Yandex ads helper: runs a Runnable on the main looper.
package com.yandex.mobile.ads.g;

import android.os.Handler;
import android.os.Looper;

public class a_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void a(Runnable runnable) {
        handler.post(runnable);
    }
}
