package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.lorrafen.ads.AdListener;
import com.lorrafen.ads.AdjustEventInfoHelper;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Forwards analytics events to the AdListener. Until a listener is set and AdjustEventInfoHelper
 * is initialized, events wait in a FIFO queue. They then go out in arrival order, ahead of any
 * newer event.
 */
@SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "StaticMethodOnlyUsedInOneClass"})
public final class CommonLogger {

    private CommonLogger() {
        // Not instantiatable
    }

    private static class EventRecord {
        public String event;
        public Map<String, String> params;
        public String target;

        public EventRecord(@NonNull final String event, @Nullable final Map<String, String> params, @Nullable final String target) {
            this.event = event;
            this.params = params;
            this.target = target;
        }

        @NonNull
        @Override
        public String toString() {
            // Only the event name is printed. Params and target stay out of the debug log.
            return "EventRecord{" +
                    "event='" + event + '\'' +
                    '}';
        }
    }

    // Queue of events that are kept locally before sending them to Common Logger
    private static Queue<EventRecord> pendingEvents = new ArrayDeque<>();

    // Delayed event flusher
    private static Disposable flushTimer;

    // Listener that receives the logged events
    @Nullable
    private static AdListener listener;

    // Setting the listener does not flush the queue. Queued events leave on the next log call or
    // when the flush timer fires.
    public static void setListener(@NonNull final AdListener listener) {
        CommonLogger.listener = listener;
    }

    // HELPERS
    @WorkerThread
    static synchronized void logEvent(@NonNull final AnalyticsEvent event, @NonNull final EventParams params) {
        // First - move previously queued events to logging service
        drainQueue();

        // Draining first keeps queued events ahead of this one. While sending is blocked, each new
        // event restarts the two-second flush timer.
        if (!canSendEvents(false)) {
            // Log to local queue first and flush later
            pendingEvents.offer(new EventRecord(event.name(), params.getParams(), null));
            scheduleFlush();
            AdsLogger.logError(LogCategory.SDK, "CommonLogger. Queue event. Queue size: " + pendingEvents.size());
        } else {
            // Log to common logger directly
            dispatchEvent(event.name(), params.getParams(), null);
        }
    }

    @WorkerThread
    static synchronized void logSimpleEvent(@NonNull final AnalyticsEvent event) {
        // First - move previously queued events to logging service
        drainQueue();

        if (!canSendEvents(false)) {
            // Log to local queue first and flush later
            pendingEvents.offer(new EventRecord(event.name(), null, null));
            scheduleFlush();
            AdsLogger.logError(LogCategory.SDK, "CommonLogger. Queue event. Queue size: " + pendingEvents.size());
        } else {
            // Log to common logger directly
            dispatchEvent(event.name(), null, null);
        }
    }

    @WorkerThread
    static synchronized void logWrappedEvent(@Nullable final CustomEvent wrappedEvent) {
        // First - move previously queued events to logging service
        drainQueue();

        // The queue is drained even when there is nothing new to log.
        if (wrappedEvent == null) {
            return;
        }

        if (!canSendEvents(false)) {
            // Log to local queue first and flush later
            pendingEvents.offer(new EventRecord(wrappedEvent.getName(), wrappedEvent.getParams(), wrappedEvent.getStatus()));
            scheduleFlush();
            AdsLogger.logError(LogCategory.SDK, "CommonLogger. Queue event. Queue size: " + pendingEvents.size());
        } else {
            // Log to common logger directly
            dispatchEvent(wrappedEvent.getName(), wrappedEvent.getParams(), wrappedEvent.getStatus());
        }
    }

    private static void dispatchEvent(@NonNull final String event, @Nullable final Map<String, String> params, @Nullable final String target) {
        // Reached only after canSendEvents passed, so listener is non-null here.
        listener.onAdEvent(event, params, target);
    }

    /**
     * <p>Planned task - schedule flush queued events in 2 seconds after enqueue.</p>
     */
    private static void scheduleFlush() {
        if (pendingEvents.isEmpty()) {
            return;
        }

        // Dispose of previous timer
        if (flushTimer != null) {
            // Disposing the previous timer makes the flush fire two seconds after the latest
            // enqueue, not the first. Completable.timer runs on RxJava's computation scheduler,
            // off the calling thread.
            flushTimer.dispose();
        }

        // flush tasks after 2 seconds
        flushTimer = Completable.timer(2, TimeUnit.SECONDS).subscribe(
                CommonLogger::flushQueuedEvents,
                Throwable::printStackTrace
        );
    }

    /**
     * <p>Planned task - flush queued events when the timer fires.</p>
     */
    @WorkerThread
    private static synchronized void flushQueuedEvents() throws Exception {
        AdsLogger.logDebug(LogCategory.SDK, "CommonLogger. Attempt to send queued events");
        // If sending is still blocked, the events stay queued and no new timer is set. They go out
        // on the next log call.
        drainQueue();
    }

    /**
     * <p>Cancels pending flush, e.g. when we're ready to send events already.</p>
     */
    private static void cancelFlush() {
        if (flushTimer != null) {
            flushTimer.dispose();
        }
    }

    /**
     * <p>Try send previously queued events and clears queue.</p>
     */
    @WorkerThread
    private static void drainQueue() {
        if (pendingEvents.isEmpty()) {
            // Nothing to unload
            return;
        }

        // isQueued only changes the error text.
        if (!canSendEvents(true)) {
            // An attempt to unload queued events will be done later
            return;
        }

        // Drop pending job
        cancelFlush();

        // Send all queued events in order
        while (!pendingEvents.isEmpty()) {
            // Each record is removed before dispatch, so if the listener throws, that record is
            // lost and the rest stay queued.
            EventRecord eventRecord = pendingEvents.poll();
            AdsLogger.logDebug(LogCategory.SDK, "CommonLogger. Sending queued event: " + eventRecord.toString());
            dispatchEvent(eventRecord.event, eventRecord.params, eventRecord.target);
        }
    }

    /**
     * <p>Checks if events could be sent or queued</p>
     *
     * @return true if flush could be performed
     */
    @WorkerThread
    private static boolean canSendEvents(final boolean isQueued) {
        if (listener == null) {
            AdsLogger.logError(LogCategory.SDK, "CommonLogger. Unable to send" + (isQueued ? "queued" : "AD") + " events: AdListener is null.");
            return false;
        }

        if (!AdjustEventInfoHelper.isInitialized()) {
            AdsLogger.logError(LogCategory.SDK, "CommonLogger. Unable to send" + (isQueued ? "queued" : "AD") + " events: AdjustEventInfoHelper not initialized.");
            return false;
        }

        return true;
    }
}
