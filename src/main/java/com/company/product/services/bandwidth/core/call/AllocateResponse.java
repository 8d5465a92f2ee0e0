package com.company.product.services.bandwidth.core.call;

/**
 * Result of a bandwidth allocation call.
 */
public class AllocateResponse {
    private Long bandwidthAllocated;
    /**
     * Defaults to false and is independent of the allocated amount, which isValid alone decides.
     */
    private boolean skipped;

    /**
     * @return boolean flag signalling that this response contains actionable information (i.e has non null allocated bandwidth)
     */
    public boolean isValid() {
        // Only null counts as invalid; an allocation of zero is still a valid response.
        return bandwidthAllocated != null;
    }

    public Long getBandwidthAllocated() {
        return bandwidthAllocated;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public AllocateResponse setBandwidthAllocated(Long bandwidthAllocated) {
        this.bandwidthAllocated = bandwidthAllocated;
        return this;
    }

    public AllocateResponse setSkipped(boolean skipped) {
        this.skipped = skipped;
        return this;
    }
}
