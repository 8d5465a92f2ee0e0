/*
 * Bundles how volatile objects are processed: a processing type and a stop-on-first-failure flag
 * fixed at construction, plus three retry settings set afterwards through chaining setters. EMPTY
 * offers a ready instance with the DEFAULT type and stopOnFirstFailure set to true.
 */
package com.company.product.services.util.volatiles.dto;

import com.company.product.constants.CommonConstants;

public class VolatileObjectProcessingConfiguration {

    /**
     * EMPTY is one shared static instance whose retry fields are 0. The retry setters still work
     * on it, so a change made through EMPTY is seen by every holder of that reference.
     */
    public static final VolatileObjectProcessingConfiguration EMPTY =
            new VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE.DEFAULT, true);

    private final CommonConstants.VO_PROCESSING_TYPE processingType;
    private final boolean stopOnFirstFailure;
    /**
     * The retry fields are plain ints with no range check; unset they read 0, and negative values
     * are stored as given.
     */
    private int retryCount;
    private int retryInterval;
    private int retryIntervalFactor;

    public VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE processingType,
                                                 boolean stopOnFirstFailure) {
        super();
        this.processingType = processingType;
        this.stopOnFirstFailure = stopOnFirstFailure;
    }

    public CommonConstants.VO_PROCESSING_TYPE getProcessingType() {
        return processingType;
    }

    public boolean isStopOnFirstFailure() {
        return stopOnFirstFailure;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getRetryIntervalFactor() {
        return retryIntervalFactor;
    }

    public VolatileObjectProcessingConfiguration setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public VolatileObjectProcessingConfiguration setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }

    public VolatileObjectProcessingConfiguration setRetryIntervalFactor(int retryIntervalFactor) {
        this.retryIntervalFactor = retryIntervalFactor;
        return this;
    }

    /**
     * Reads through the getters, so EMPTY prints with stopOnFirstFailure=true and all three retry
     * values as 0.
     */
    public String toString() {
        return "VolatileObjectProcessingConfiguration(processingType=" + this.getProcessingType() + ", stopOnFirstFailure=" + this.isStopOnFirstFailure() + ", retryCount=" + this.getRetryCount() + ", retryInterval=" + this.getRetryInterval() + ", retryIntervalFactor=" + this.getRetryIntervalFactor() + ")";
    }
}
