// Stand-in for the Smaato ad SDK's entry point: start-up is logged, no ads are served.
package com.smaato.soma;

import android.app.Application;
import android.util.Log;

public class SOMA {
    public static void init(Application application) {
        Log.i("Smaato", "init for " + application.getPackageName());
    }
}
