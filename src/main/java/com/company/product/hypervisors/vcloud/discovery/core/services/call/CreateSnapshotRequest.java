/*
 * Mutable parameter holder for creating a snapshot: host info, the vmMorId string, and the
 * snapshot's name and description. Each setter returns this, so a request can be built in one
 * chained expression. No field is checked, so any field left unset reads back as null.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

public class CreateSnapshotRequest {

	private VcloudHypervisorHostInfo hostInfo;
	private String        vmMorId;
	private String        snapshotName;
	private String        snapshotDescription;

	public VcloudHypervisorHostInfo getHostInfo() {
		return hostInfo;
	}

	public CreateSnapshotRequest setHostInfo(VcloudHypervisorHostInfo hostInfo) {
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
}
