package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

/**
 * Chainable parameter holder with the same host info, vmMorId and snapshot name fields as
 * CreateSnapshotRequest but no description. Each setter returns this, and unset fields read back
 * as null.
 */
public class RevertFromSnapshotRequest {

	private VcloudHypervisorHostInfo hostInfo;
	private String        vmMorId;
	private String        snapshotName;

	public VcloudHypervisorHostInfo getHostInfo() {
		return hostInfo;
	}

	public RevertFromSnapshotRequest setHostInfo(VcloudHypervisorHostInfo hostInfo) {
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
}
