/*
 * Pairs a vim25 managed-object VirtualMachine, not the product's own VirtualMachine model, with a
 * DiscoveryContext. Both are set once in the constructor and only read afterwards.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.vmware.vim25.mo.VirtualMachine;

public class DiscoveryRequest {
    private VirtualMachine target;
    private DiscoveryContext context;

    public DiscoveryRequest(VirtualMachine target, DiscoveryContext context) {
        this.target = target;
        this.context = context;
    }

    public VirtualMachine getTarget() {
        return target;
    }

    public DiscoveryContext getContext() {
        return context;
    }
}
