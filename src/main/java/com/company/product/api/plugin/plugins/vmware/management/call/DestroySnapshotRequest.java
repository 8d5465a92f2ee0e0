/*
 * Names the VM by morId and the snapshot by snapshotMorId on the given host; setters chain.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a snapshot of a VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroySnapshotRequest {

    private VmwareHypervisorHostInfo host;
    private String morId;
    private String snapshotMorId;
}
