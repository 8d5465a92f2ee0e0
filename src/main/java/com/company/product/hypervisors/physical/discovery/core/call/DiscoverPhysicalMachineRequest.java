/*
 * Wraps one physical machine in a platform AbstractRequest; the machine is fixed at construction
 * and exposed read-only, with no setter.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.request.AbstractRequest;

public class DiscoverPhysicalMachineRequest extends AbstractRequest {

    private PhysicalMachine physicalMachine;

    public DiscoverPhysicalMachineRequest(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }
}
