/*
 * Holds a one-way stop flag with its reasons and notifies registered callbacks once when it flips.
 * Work polls isStopped or calls assertNotStopped at checkpoints to turn a stop into an exception.
 */
package com.company.product.services.core.progress;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stop listener that is stopped by a call to {@link #stop(String...)}. Subclasses may override
 * {@link #isStopped()} to read the stop state from elsewhere.
 */
public class DefaultStopListener implements StopListener {

    /**
     * Called once, when the listener is stopped, with the reasons given to stop.
     */
    @FunctionalInterface
    public interface StopCallback {
        void onStop(String[] reasons);
    }

    private volatile boolean stopped;
    private volatile String[] stopReasons = new String[0];
    private final List<StopCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Marks the listener stopped and runs the registered callbacks; a second call does nothing.
     */
    public void stop(String... reasons) {
        // The check and the set happen under the lock, so of racing callers only the first records
        // its reasons and runs the callbacks. The callbacks themselves run outside the lock.
        synchronized (this) {
            if (stopped) {
                return;
            }
            // Null reasons become an empty array, so readers never see null.
            stopReasons = reasons == null ? new String[0] : reasons;
            stopped = true;
        }
        for (StopCallback callback : callbacks) {
            callback.onStop(stopReasons);
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    public String[] getStopReasons() {
        return Arrays.copyOf(stopReasons, stopReasons.length);
    }

    /**
     * A callback added once stop() has begun notifying is never run.
     */
    public void addCallback(StopCallback callback) {
        callbacks.add(callback);
    }

    public DefaultStopListener assertNotStopped() throws ExecutionStoppedException {
        if (isStopped()) {
            String[] reasons = getStopReasons();
            // isStopped() may be overridden, so a listener stopped only through a parent has no
            // reasons and gets the default message. stop("a", "b") gives the message "a, b".
            throw reasons.length == 0 ? new ExecutionStoppedException() : new ExecutionStoppedException(String.join(", ", reasons));
        }
        return this;
    }
}
