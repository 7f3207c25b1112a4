/*
 * Supplies reusable transformers that set the threads for Observable, Single, Maybe and
 * Completable chains through compose. Each public factory returns a method reference to a private
 * overload, and the transformer's parameter type picks which overload is used. The io-to-main
 * variants subscribe on the io scheduler, so upstream work runs there, and observe on the main
 * thread, so downstream callbacks run on the UI thread. The main-to-io variants swap the two.
 */
package com.lorrafen.ads.internal.rx;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;

/**
 * Transformers for work with Rx threads
 */
public class RxTransformers {

    public static <T> ObservableTransformer<T, T> ioToMainObservable() {
        return RxTransformers::applyIoToMain;
    }

    /**
     * subscribeOn sets where the source is subscribed and does its work, wherever in the chain it
     * is placed; observeOn affects only the operators and subscribers after it.
     */
    private static ObservableSource applyIoToMain(Observable observable) {
        return observable.subscribeOn(SchedulerProvider.ioScheduler())
                .observeOn(SchedulerProvider.mainThreadScheduler());
    }

    public static <T> ObservableTransformer<T, T> mainToIoObservable() {
        return RxTransformers::applyMainToIo;
    }

    /**
     * The source starts on the main thread, and its results are handed to io threads.
     */
    private static ObservableSource applyMainToIo(Observable observable) {
        return observable.subscribeOn(SchedulerProvider.mainThreadScheduler())
                .observeOn(SchedulerProvider.ioScheduler());
    }

    public static <T> SingleTransformer<T, T> ioToMainSingle() {
        return RxTransformers::applyIoToMain;
    }

    private static SingleSource applyIoToMain(Single single) {
        return single.subscribeOn(SchedulerProvider.ioScheduler())
                .observeOn(SchedulerProvider.mainThreadScheduler());
    }

    public static <T> SingleTransformer<T, T> mainToIoSingle() {
        return RxTransformers::applyMainToIo;
    }

    private static SingleSource applyMainToIo(Single single) {
        return single.subscribeOn(SchedulerProvider.mainThreadScheduler())
                .observeOn(SchedulerProvider.ioScheduler());
    }

    public static <T> MaybeTransformer<T, T> ioToMainMaybe() {
        return RxTransformers::applyIoToMain;
    }

    private static MaybeSource applyIoToMain(Maybe maybe) {
        return maybe.subscribeOn(SchedulerProvider.ioScheduler())
                .observeOn(SchedulerProvider.mainThreadScheduler());
    }

    public static <T> MaybeTransformer<T, T> mainToIoMaybe() {
        return RxTransformers::applyMainToIo;
    }

    private static MaybeSource applyMainToIo(Maybe maybe) {
        return maybe.subscribeOn(SchedulerProvider.mainThreadScheduler())
                .observeOn(SchedulerProvider.ioScheduler());
    }

    public static <T> CompletableTransformer ioToMainCompletable() {
        return RxTransformers::applyIoToMain;
    }

    /**
     * A Completable emits no items, so observeOn moves only the completion or error signal to the
     * main thread.
     */
    private static CompletableSource applyIoToMain(Completable completable) {
        return completable.subscribeOn(SchedulerProvider.ioScheduler())
                .observeOn(SchedulerProvider.mainThreadScheduler());
    }

    public static <T> CompletableTransformer mainToIoCompletable() {
        return RxTransformers::applyMainToIo;
    }

    private static CompletableSource applyMainToIo(Completable completable) {
        return completable.subscribeOn(SchedulerProvider.mainThreadScheduler())
                .observeOn(SchedulerProvider.ioScheduler());
    }
}
