/*
 * Reports what blocks removing a job. It is built with chained setters that each return this, and
 * canRemove folds the three fields into one decision.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

public class CanRemoveJobResponse {
    private List<Job> blockingJobs;
    private List<String> blockingVidList;
    private boolean allAreBlocking;

    /**
     * Sets every field explicitly, so the getters return empty lists rather than null; canRemove
     * is true here.
     */
    public static CanRemoveJobResponse empty() {
        return new CanRemoveJobResponse().setAllAreBlocking(false).setBlockingJobs(Collections.emptyList()).setBlockingVidList(Collections.emptyList());
    }

    /**
     * Removal is blocked by allAreBlocking or by any non-empty list, and a null list counts as
     * empty. Example: blockingJobs empty, blockingVidList ["x"] gives false.
     */
    public boolean canRemove() {
        return !allAreBlocking && (blockingJobs == null || blockingJobs.isEmpty()) && (blockingVidList == null || blockingVidList.isEmpty());
    }

    public List<Job> getBlockingJobs() {
        return blockingJobs;
    }

    public CanRemoveJobResponse setBlockingJobs(List<Job> blockingJobs) {
        this.blockingJobs = blockingJobs;
        return this;
    }

    public List<String> getBlockingVidList() {
        return blockingVidList;
    }

    public CanRemoveJobResponse setBlockingVidList(List<String> blockingVidList) {
        this.blockingVidList = blockingVidList;
        return this;
    }

    public boolean isAllAreBlocking() {
        return allAreBlocking;
    }

    public CanRemoveJobResponse setAllAreBlocking(boolean allAreBlocking) {
        this.allAreBlocking = allAreBlocking;
        return this;
    }
}
