/*
 * Carries what reverting one VM to a named snapshot needs: host info, the VM's MOR id, the
 * snapshot name and an optional proxy transporter. It is filled by chaining setters, each of which
 * returns this.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class RevertFromSnapshotRequest {

    private VmwareHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;
    /**
     * Null unless setProxyTransporter is called.
     */
    private TransporterHost proxyTransporter = null;

    public VmwareHostInfo getHostInfo() {
        return hostInfo;
    }

    public RevertFromSnapshotRequest setHostInfo(VmwareHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public RevertFromSnapshotRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public RevertFromSnapshotRequest setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
        return this;
    }

    /**
     * Reads proxyTransporter. The getter here is named getTransporterHost, while the sibling
     * request classes use getProxyTransporter, so callers must use this name.
     */
    public TransporterHost getTransporterHost() {
        return proxyTransporter;
    }

    public RevertFromSnapshotRequest setProxyTransporter(TransporterHost proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

}
