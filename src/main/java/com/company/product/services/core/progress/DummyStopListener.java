/*
 * Shared listener that never stops; the private constructor makes INSTANCE its only object, so
 * callers need no null check.
 */
package com.company.product.services.core.progress;

/**
 * Stop listener for work that can't be stopped: never reports stopped.
 */
public final class DummyStopListener implements StopListener {

    public static final DummyStopListener INSTANCE = new DummyStopListener();

    private DummyStopListener() {
    }

    @Override
    public boolean isStopped() {
        return false;
    }
}
