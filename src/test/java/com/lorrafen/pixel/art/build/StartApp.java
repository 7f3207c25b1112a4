/*
 * Runs the app up to the terms dialog and prints what is on screen: the dialog's class, its
 * GDPR_APPLIES argument, and the texts of its title, accept and more views.
 */
package com.lorrafen.pixel.art.build;

import android.widget.TextView;

import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.ui.TermsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host for this Android code, against the backend replacement
 * in stubs/: PixelApplication is created, PixelMainActivity launched and resumed, and the terms
 * dialog shown. Not a test (surefire skips it by name): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends WithBackend {

    @Test
    public void start() throws Exception {
        TermsDialog dialog = AppHarness.startApp();
        // getArguments is read without a null check; the launch dialog carries GDPR_APPLIES,
        // unlike the debug dialog, which has no arguments.
        System.out.println("On screen: " + dialog.getClass().getSimpleName()
                + " GDPR_APPLIES=" + dialog.getArguments().getBoolean("GDPR_APPLIES")
                + " | " + ((TextView) dialog.getView().findViewById(R.id.tvTitle)).getText()
                + " | " + ((TextView) dialog.getView().findViewById(R.id.btnAccept)).getText()
                + " | " + ((TextView) dialog.getView().findViewById(R.id.btnMore)).getText());
    }
}
