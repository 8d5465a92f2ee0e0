/*
 * Identifies the source and target jobs of a merge by id; both are boxed Longs, so either may be
 * null.
 */
package com.company.product.services.job.management.core.call;

public class MergeJobServiceRequest {
    private Long sourceJobId;
    private Long targetJobId;

    public MergeJobServiceRequest(Long sourceJobId, Long targetJobId) {
        this.sourceJobId = sourceJobId;
        this.targetJobId = targetJobId;
    }

    public Long getSourceJobId() {
        return sourceJobId;
    }

    public Long getTargetJobId() {
        return targetJobId;
    }
}
