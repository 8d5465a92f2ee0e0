/*
 * Pairs a target VM with a DiscoveryContext for one discovery call, and both are set only by the
 * constructor. The target is the com.vmware.vim25.mo VirtualMachine, not the model VirtualMachine
 * used by the refresh requests in this package.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.vmware.vim25.mo.VirtualMachine;

public class DiscoverVmRequest {
    private VirtualMachine target;
    private DiscoveryContext context;

    public DiscoverVmRequest(VirtualMachine target, DiscoveryContext context) {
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
