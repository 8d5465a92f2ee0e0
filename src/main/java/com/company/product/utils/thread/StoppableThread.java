/*
 * Base class for worker threads that stop through a shared flag plus a wake-up step defined by the
 * subclass.
 */
package com.company.product.utils.thread;

import com.company.product.services.core.annotations.N;

/**
 * A worker thread that can be asked to shut down. Its loop polls {@link #isShutdown()}; a subclass
 * decides in {@link #onShutdown} how to wake or stop the work in progress.
 */
public abstract class StoppableThread extends Thread {

    /**
     * Volatile so the worker's loop sees a flag set from whichever thread calls shutdown.
     */
    private volatile boolean shutdown;

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Marks the thread as shutting down, then lets the subclass stop its current work.
     */
    public void shutdown(Thread thread, @N Enum reason, @N String reasonDescription) {
        // Set before onShutdown, so a worker woken by the interrupt already finds isShutdown true
        // and leaves its loop instead of waiting again.
        shutdown = true;
        onShutdown(thread, reason, reasonDescription);
    }

    /**
     * Interrupts the thread unless a subclass does otherwise.
     */
    protected void onShutdown(Thread thread, @N Enum reason, @N String reasonDescription) {
        // Interrupts the thread passed in, which need not be this one. The reason and description
        // are not used here.
        thread.interrupt();
    }
}
