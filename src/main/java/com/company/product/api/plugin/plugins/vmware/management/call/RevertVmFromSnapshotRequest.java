/*
 * Names what to revert: the host as a VmwareHypervisorHostInfo, the VM by morId and the target
 * snapshot by snapshotMorId. Chained Lombok setters return this.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reverts a VM to one of its snapshots.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RevertVmFromSnapshotRequest {

    private VmwareHypervisorHostInfo host;
    private String morId;
    private String snapshotMorId;
}
