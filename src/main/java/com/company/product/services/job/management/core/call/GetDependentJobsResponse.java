/*
 * Lists what blocks an operation as both job objects and vids. The constructor replaces a null
 * argument with an empty list.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

public class GetDependentJobsResponse {
    private List<Job> blockingJobs;
    private List<String> blockingVidList;

    /**
     * Passes null for both lists, so the result holds two empty lists rather than nulls.
     */
    public static GetDependentJobsResponse empty() {
        return new GetDependentJobsResponse(null, null);
    }

    /**
     * The argument order is vid list first, then jobs. Null inputs become immutable empty lists,
     * so getters never return null, but adding to those lists throws.
     */
    public GetDependentJobsResponse(List<String> blockingVidList, List<Job> blockingJobs) {
        this.blockingVidList = blockingVidList == null ? Collections.<String>emptyList() : blockingVidList;
        this.blockingJobs = blockingJobs == null ? Collections.<Job>emptyList() : blockingJobs;
    }

    public List<Job> getBlockingJobs() {
        return blockingJobs;
    }

    public List<String> getBlockingVidList() {
        return blockingVidList;
    }
}
