/*
 * Shows a short toast with a fixed message on the manager's application context when run.
 */
package com.lorrafen.ads.internal;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    final CrossPromoManager manager;
    final String message;

    ToastRunnable(CrossPromoManager manager, String message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(manager.context, message, Toast.LENGTH_SHORT).show();
    }
}
