/*
 * Holds the result of summing marked disks: a disk count, capacity and allocated size in KB, and
 * names of skipped disks, all in final fields set once by the constructor; the list is stored as
 * passed, not copied.
 */
package com.company.product.services.job.summary.facade.util;

import java.util.List;

public class GetMarkedComponentsInfoResponse {
    public static final GetMarkedComponentsInfoResponse EMPTY = new GetMarkedComponentsInfoResponse(0, 0, 0, null);
    /**
     * NO_DATA differs from EMPTY only by allocatedInKb being -1, so that value is what tells the
     * two shared constants apart; both carry a null skippedDisks list.
     */
    public static final GetMarkedComponentsInfoResponse NO_DATA = new GetMarkedComponentsInfoResponse(0, 0, -1, null);

    private final int diskCount;
    private final long capacityInKb;
    private final long allocatedInKb;
    private final List<String> skippedDisks;

    public GetMarkedComponentsInfoResponse(int diskCount, long capacityInKb, long allocatedInKb, List<String> skippedDisks) {
        this.diskCount = diskCount;
        this.capacityInKb = capacityInKb;
        this.allocatedInKb = allocatedInKb;
        this.skippedDisks = skippedDisks;
    }

    public List<String> getSkippedDisks() {
        return skippedDisks;
    }

    public int getDiskCount() {
        return diskCount;
    }

    public long getCapacityInKb() {
        return capacityInKb;
    }

    public long getAllocatedInKb() {
        return allocatedInKb;
    }
}
