/*
 * Keeps one shared visibility flag: init creates the instance only once, getInstance returns it
 * (null until init runs), and setShowing and setHidden set an AtomicBoolean that isHidden reads,
 * logging each change.
 */
package com.lorrafen.ads.internal;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicBoolean;

public class ViewCoordinator {
    private static ViewCoordinator instance;
    private static long lastShownMillis;
    private Disposable timer;
    /**
     * Starts false, so isHidden is true until setShowing is called.
     */
    private AtomicBoolean visible = new AtomicBoolean(false);

    private static int HIDE_TIMEOUT_MS = 60 * 1000;
    private static int SHOW_TIMEOUT_MS = 10 * 1000;
    public static void init(){
        if(instance == null){
            instance = new ViewCoordinator();
        }
    }

    public static ViewCoordinator getInstance(){
        return instance;
    }

    public boolean isHidden(){
        return !visible.get();
    }

    public void setShowing(){
        visible.set(true);
        AdsLogger.logInfo(LogCategory.SDK, "ViewCoordinator. View is showing");
    }
    public void setHidden(){
        visible.set(false);
        AdsLogger.logInfo(LogCategory.SDK, "ViewCoordinator. View is hidden");
    }
}
