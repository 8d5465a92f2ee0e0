/*
 * Mutable settings for retrying a lock attempt: a count, a delay and a stop listener that may be
 * null, as marked by @N. The setters return this, so a policy can be adjusted in one chained
 * expression such as setCount(3).setDelay(100).
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;

public class LockRetryPolicy {
    private int count;
    private int delay;
    private StopListener stopListener;

    public LockRetryPolicy(int count, int delay, @N StopListener stopListener) {
        this.count = count;
        this.delay = delay;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public LockRetryPolicy setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public int getCount() {
        return count;
    }

    public LockRetryPolicy setCount(int count) {
        this.count = count;
        return this;
    }

    public int getDelay() {
        return delay;
    }

    public LockRetryPolicy setDelay(int delay) {
        this.delay = delay;
        return this;
    }
}
