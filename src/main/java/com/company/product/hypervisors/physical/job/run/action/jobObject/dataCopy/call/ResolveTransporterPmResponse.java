/*
 * Pairs a resolved physical machine with its discovery item; empty() builds a response with
 * neither set, and isValid() reports whether both are present.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;

public class ResolveTransporterPmResponse {
    /**
     * Despite its name, this holds the constructor's physicalMachine argument, and
     * getVirtualMachine() returns it.
     */
    private PhysicalMachine virtualMachine;
    private PhysicalDiscoveryItem discoveryItem;

    public static ResolveTransporterPmResponse empty() {
        return new ResolveTransporterPmResponse(null, null);
    }

    public ResolveTransporterPmResponse(PhysicalMachine physicalMachine, PhysicalDiscoveryItem discoveryItem) {
        this.virtualMachine = physicalMachine;
        this.discoveryItem = discoveryItem;
    }

    public boolean isValid(){
        // A response with only one of the two values set also counts as invalid.
        return virtualMachine != null && discoveryItem != null;
    }

    public PhysicalMachine getVirtualMachine() {
        return virtualMachine;
    }

    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
}
