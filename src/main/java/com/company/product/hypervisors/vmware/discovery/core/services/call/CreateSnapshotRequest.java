/*
 * Carries the inputs for creating a snapshot of one VM: the host connection info, the VM's MOR id,
 * the snapshot name and description, and an optional proxy transporter. Each setter returns this,
 * so a request is built by chaining setters on the default-constructed object.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class CreateSnapshotRequest {

    private VmwareHostInfo hostInfo;
    /**
     * Identifies the target VM by its MOR id string rather than by name.
     */
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;
    /**
     * Starts as null and stays null unless setProxyTransporter is called, so a request built
     * without that call carries no proxy.
     */
    private TransporterHost proxyTransporter = null;

    public VmwareHostInfo getHostInfo() {
        return hostInfo;
    }

    public CreateSnapshotRequest setHostInfo(VmwareHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public CreateSnapshotRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public CreateSnapshotRequest setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
        return this;
    }

    public String getSnapshotDescription() {
        return snapshotDescription;
    }

    public CreateSnapshotRequest setSnapshotDescription(String snapshotDescription) {
        this.snapshotDescription = snapshotDescription;
        return this;
    }

    public TransporterHost getProxyTransporter() {
        return proxyTransporter;
    }

    public CreateSnapshotRequest setProxyTransporter(TransporterHost proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

}
