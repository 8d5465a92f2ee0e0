/*
 * Immutable holder for one bandwidth limit; the boxed Long lets the limit be null.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

public class BandwidthAllocationState {
    private final Long bandwidthLimit;

    public BandwidthAllocationState(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }
}
