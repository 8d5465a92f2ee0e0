/*
 * Immutable pair of an erase verdict and the jobs given with it; both are fixed at construction,
 * and the list is stored as passed.
 */
package com.company.product.services.tape.backup.core.response;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * Whether a cartridge may be erased, and the jobs that keep it from being erased.
 */
public class CheckEraseCartridgeResponse {

    private final boolean canErase;
    private final List<Job> blockingJobs;

    public CheckEraseCartridgeResponse(boolean canErase, List<Job> blockingJobs) {
        this.canErase = canErase;
        this.blockingJobs = blockingJobs;
    }

    public boolean isCanErase() {
        return canErase;
    }

    public List<Job> getBlockingJobs() {
        return blockingJobs;
    }
}
