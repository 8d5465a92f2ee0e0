/*
 * Names the VM by morId on a host and gives the new snapshot its name; setters return this.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a snapshot of a VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVmSnapshotRequest {

    private VmwareHypervisorHostInfo host;
    private String morId;
    private String name;
}
