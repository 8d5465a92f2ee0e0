/*
 * Counting semaphore sized by the given limit. acquire waits at most 10 seconds and returns false
 * on timeout, which lets callers poll a stop flag between tries.
 */
package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LockVmVerificationResourcesState {

    private Semaphore semaphore;

    public LockVmVerificationResourcesState (int limit) {
        this.semaphore = new Semaphore(limit);
    }

    public boolean acquire () throws InterruptedException {
        return semaphore.tryAcquire(10_000L, TimeUnit.MILLISECONDS);
    }

    public void release () {
        semaphore.release();
    }

}
