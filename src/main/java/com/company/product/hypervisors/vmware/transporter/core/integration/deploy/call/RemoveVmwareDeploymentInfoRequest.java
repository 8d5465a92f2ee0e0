/*
 * Names the VM to remove by its discovery item and the vmMorId string, with setters that return
 * this for chaining.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

public class RemoveVmwareDeploymentInfoRequest {
    private VmwareDiscoveryItem di;
    /**
     * Left null when the transporter's deployment info has no VM; scheduleDestroy then queues
     * nothing.
     */
    private String vmMorId;


    public VmwareDiscoveryItem getDi() {
        return di;
    }

    public RemoveVmwareDeploymentInfoRequest setDi(VmwareDiscoveryItem di) {
        this.di = di;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public RemoveVmwareDeploymentInfoRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }
}
