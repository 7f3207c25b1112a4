package com.lorrafen.pixel.art.build;

import android.widget.TextView;

import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.ui.TermsDialog;
import com.lorrafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app under Robolectric, the host for this Android code, against the backend replacement
 * in stubs/: PixelApplication is created, PixelMainActivity launched and resumed, and the terms
 * dialog shown. Not a test (surefire skips it by name): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendServer(new File("stubs/backend"));
        System.setProperty("ebads.backend", backend.start(0));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        AppHarness.giveDeviceAndroidId();
        ActivityController<PixelMainActivity> launcher = Robolectric.buildActivity(PixelMainActivity.class).setup();
        TermsDialog dialog = AppHarness.waitFor(() -> (TermsDialog) launcher.get().getFragmentManager()
                .findFragmentByTag(TermsDialog.class.getSimpleName()));
        System.out.println("On screen: " + dialog.getClass().getSimpleName()
                + " GDPR_APPLIES=" + dialog.getArguments().getBoolean("GDPR_APPLIES")
                + " | " + ((TextView) dialog.getView().findViewById(R.id.tvTitle)).getText()
                + " | " + ((TextView) dialog.getView().findViewById(R.id.btnAccept)).getText()
                + " | " + ((TextView) dialog.getView().findViewById(R.id.btnMore)).getText());
    }
}
