/*
 * Bundles what registering a VM needs: a vim25 ServiceInstance, host and datacenter MOR ids, the
 * VM path and the VM name. Unlike the snapshot requests, the constructor sets every field. The
 * chaining setters only replace single values afterwards.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.vmware.vim25.mo.ServiceInstance;

public class RegisterVmRequest {

    /**
     * The request carries a vim25 ServiceInstance object directly, where the snapshot requests
     * carry VmwareHostInfo instead.
     */
    private ServiceInstance si;
    private String hostMorId;
    private String datacenterMorId;
    private String vmPath;
    private String vmName;

    /**
     * Parameter order is si, host MOR id, datacenter MOR id, VM path, VM name. The four trailing
     * parameters are all Strings, so swapping two of them still compiles.
     */
    public RegisterVmRequest(ServiceInstance si, String hostMorId, String datacenterMorId, String vmPath, String vmName) {
        this.si = si;
        this.hostMorId = hostMorId;
        this.datacenterMorId = datacenterMorId;
        this.vmPath = vmPath;
        this.vmName = vmName;
    }

    public ServiceInstance getSi() {
        return si;
    }

    public RegisterVmRequest setSi(ServiceInstance si) {
        this.si = si;
        return this;
    }

    public String getHostMorId() {
        return hostMorId;
    }

    public RegisterVmRequest setHostMorId(String hostMorId) {
        this.hostMorId = hostMorId;
        return this;
    }

    public String getDatacenterMorId() {
        return datacenterMorId;
    }

    public RegisterVmRequest setDatacenterMorId(String datacenterMorId) {
        this.datacenterMorId = datacenterMorId;
        return this;
    }

    public String getVmPath() {
        return vmPath;
    }

    public RegisterVmRequest setVmPath(String vmPath) {
        this.vmPath = vmPath;
        return this;
    }

    public String getVmName() {
        return vmName;
    }

    public RegisterVmRequest setVmName(String vmName) {
        this.vmName = vmName;
        return this;
    }

}
