/*
 * Wraps one physical machine in a platform AbstractRequest, given once through the constructor and
 * read-only afterwards, with the same shape as DiscoverPhysicalMachineRequest.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshPhysicalMachineRequest extends AbstractRequest {

    private PhysicalMachine physicalMachine;

    public RefreshPhysicalMachineRequest(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }
}
