/*
 * Gives RxTransformers its two schedulers from one place: the Android main thread and RxJava's io
 * pool.
 */
package com.lorrafen.ads.internal.rx;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Holder for Rx Schedulers
 */
public class SchedulerProvider {

    public static Scheduler mainThreadScheduler(){
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler ioScheduler(){
        return Schedulers.io();
    }
}
