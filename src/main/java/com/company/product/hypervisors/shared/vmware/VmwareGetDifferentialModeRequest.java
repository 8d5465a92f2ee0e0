/*
 * Request for the VMware differential-mode decision, adding a free ESX flag to the shared request
 * fields; the selection service checks it to decide whether hypervisor change tracking can be
 * kept. toString prints the error history, retry flags, this flag and the retry count.
 */
package com.company.product.hypervisors.shared.vmware;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

import java.util.Arrays;
import java.util.List;

public class VmwareGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {
    private boolean freeEsx;

    public boolean getFreeEsx() {
        return freeEsx;
    }

    /**
     * Stores into a primitive, so passing a null Boolean throws NullPointerException on unboxing.
     * It returns this so calls can be chained.
     */
    public VmwareGetDifferentialModeRequest setFreeEsx(final Boolean freeEsx) {
        this.freeEsx = freeEsx;

        return this;
    }

    @Override
    public String toString() {
        return "GetDifferentialModeRequest{" +
                " pluginCallErrorHistory=" + Arrays.asList(new List[]{getPluginCallErrorHistory()}).toString() +
                ", lastRetry=" + getLastRetry() +
                ", nextLastRetry=" + isNextLastRetry() +
                ", freeEsx=" + getFreeEsx() +
                ", retryCount=" + getRetryCount() +
                '}';
    }
}
