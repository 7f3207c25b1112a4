// Stand-in for Fabric's Unity Application base class: a plain Application.
package io.fabric.unity.android;

import android.app.Application;

public class FabricApplication extends Application {
}
