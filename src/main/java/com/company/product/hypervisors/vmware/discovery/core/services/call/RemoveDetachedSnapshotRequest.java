/*
 * Carries what removing a named snapshot of one VM needs: host connection info, the VM's MOR id,
 * the snapshot name and an optional proxy transporter. It is filled by chaining setters on the
 * default-constructed object, and each setter returns this.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class RemoveDetachedSnapshotRequest {

    private VmwareHostInfo hostInfo;
    private String vmMorId;
    /**
     * There is no description field here, unlike CreateSnapshotRequest; the snapshot is identified
     * only by this name.
     */
    private String snapshotName;
    /**
     * Null until setProxyTransporter is called.
     */
    private TransporterHost proxyTransporter = null;

    public VmwareHostInfo getHostInfo() {
        return hostInfo;
    }

    public RemoveDetachedSnapshotRequest setHostInfo(VmwareHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public RemoveDetachedSnapshotRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public RemoveDetachedSnapshotRequest setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
        return this;
    }

    public TransporterHost getProxyTransporter() {
        return proxyTransporter;
    }

    public RemoveDetachedSnapshotRequest setProxyTransporter(TransporterHost proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

}
