/*
 * Shows the terms consent screen and, on demand, the terms web page, as two sibling views in one
 * FrameLayout with only one visible at a time. onStart opens a TermsManager session and reports
 * the screen. onStop ends the session unless accept was clicked, in which case it leaves the
 * session to TermsManager. A cancel reports which of the two views was open and then rejects the
 * terms.
 */
package com.lorrafen.ads.internal.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lorrafen.ads.R;
import com.lorrafen.ads.databinding.DialogConsentBinding;
import com.lorrafen.ads.databinding.DialogWebviewBinding;
import com.lorrafen.ads.internal.AdsLogger;
import com.lorrafen.ads.internal.LogCategory;
import com.lorrafen.ads.internal.TermsManager;

/**
 * Full screen terms consent dialog. Accept reports consent to TermsManager; the more button opens
 * the terms page over the consent screen, and its close cross goes back. Closing the dialog any
 * other way rejects the terms, and the dialog is shown again on the next showGdpr.
 */
public class TermsDialog extends DialogFragment {

    /**
     * Set by TermsManager; absent for the debug dialog.
     */
    private static final String ARG_GDPR_APPLIES = "GDPR_APPLIES";

    /**
     * Screen and button names in the GDPR events.
     */
    private static final String SCREEN_TERMS = "terms";
    /**
     * SCREEN_TERMS_POPUP names the web page view; SCREEN_TERMS names the consent view.
     */
    private static final String SCREEN_TERMS_POPUP = "terms_popup";
    private static final String BUTTON_CLOSE_CROSS = "close_cross";

    private DialogConsentBinding consentBinding;
    private DialogWebviewBinding webviewBinding;
    private boolean accepted;

    public TermsDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARG_GDPR_APPLIES)) {
            // The flag is only logged here; nothing else in this class reads it.
            AdsLogger.logDebug(LogCategory.TERMS, "TermsDialog. GDPR applies: " + arguments.getBoolean(ARG_GDPR_APPLIES));
        } else {
            AdsLogger.logDebug(LogCategory.TERMS, "TermsDialog. No GDPR applies argument");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An outside touch would close the dialog and so reject the terms.
        getDialog().setCanceledOnTouchOutside(false);

        FrameLayout root = new FrameLayout(inflater.getContext());
        consentBinding = DialogConsentBinding.inflate(inflater, root, false);
        webviewBinding = DialogWebviewBinding.inflate(inflater, root, false);
        // The web page view starts hidden, so the consent view is what the user sees first.
        webviewBinding.getRoot().setVisibility(View.GONE);
        root.addView(consentBinding.getRoot());
        root.addView(webviewBinding.getRoot());

        consentBinding.btnAccept.setOnClickListener(v -> onAcceptClick());
        consentBinding.btnMore.setOnClickListener(v -> showTermsPage());
        webviewBinding.btnCloseCross.setOnClickListener(v -> hideTermsPage());
        // Links on the terms page stay in this WebView.
        webviewBinding.webview.setWebViewClient(new WebViewClient());

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the dialog comes back to the foreground, so every return
        // calls startSession and counts another screen opening.
        TermsManager.getInstance().startSession();
        TermsManager.getInstance().getSessionStats().reportTermsScreenOpened();
    }

    /**
     * After accept, TermsManager has already added the session duration.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Without accept, for example when the user leaves the app, the session is ended here; it
        // may start again in the next onStart.
        if (!accepted) {
            TermsManager.getInstance().endSession();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The null check covers a cancel that arrives before onCreateView has built the bindings.
        boolean termsPageShown = webviewBinding != null && webviewBinding.getRoot().getVisibility() == View.VISIBLE;
        TermsManager.getInstance().getSessionStats().reportCloseButtonClick(termsPageShown ? SCREEN_TERMS_POPUP : SCREEN_TERMS);
        // The back key and any other cancel reach this method. The dismiss in onAcceptClick does
        // not, so accepting never reports a rejection.
        TermsManager.getInstance().onTermsRejected();
    }

    private void onAcceptClick() {
        // Set before dismissing, so the onStop that follows sees it.
        accepted = true;
        TermsManager.getInstance().onTermsAccepted();
        dismissAllowingStateLoss();
    }

    private void showTermsPage() {
        AdsLogger.logDebug(LogCategory.TERMS, "TermsDialog. Show terms page");
        // The page is loaded on every open, so a reopened page starts again from the terms URL.
        webviewBinding.webview.loadUrl(getString(R.string.terms_url));
        consentBinding.getRoot().setVisibility(View.GONE);
        webviewBinding.getRoot().setVisibility(View.VISIBLE);
        TermsManager.getInstance().getSessionStats().reportTermsPopupOpened();
    }

    private void hideTermsPage() {
        webviewBinding.getRoot().setVisibility(View.GONE);
        consentBinding.getRoot().setVisibility(View.VISIBLE);
        TermsManager.getInstance().getSessionStats().reportTermsPopupClosed(BUTTON_CLOSE_CROSS);
    }
}
