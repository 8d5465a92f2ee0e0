/*
 * Names the VM by morId and the snapshot to return it to by snapshotMorId, on the given host;
 * setters chain.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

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

    private VcloudHypervisorHostInfo host;
    private String morId;
    private String snapshotMorId;
}
