/*
 * Immutable RequestWeight whose value is the number of disks this job object has to process;
 * instances are built through the static of factory.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import com.company.product.services.bandwidth.core.call.RequestWeight;

public class JobObjectRequestWeight implements RequestWeight {
    private final int disksToProcess;

    public static JobObjectRequestWeight of(int disksToProcess) {
        return new JobObjectRequestWeight(disksToProcess);
    }

    private JobObjectRequestWeight(int disksToProcess) {
        this.disksToProcess = disksToProcess;
    }

    /**
     * The weight is the disk count itself, so of(4) reports 4.
     */
    @Override
    public int getValue() {
        return disksToProcess;
    }

    @Override
    public String toString() {
        return "JobObjectRequestWeight{" +
                "disksToProcess=" + disksToProcess +
                '}';
    }
}
