/*
 * Plain request, outside the AbstractJsonRequest hierarchy, naming the host info and the VM, by
 * vmMorId, whose journal disks detachJournalDisks detaches.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class DetachJournalDisksRequest {
    private VmwareHypervisorHostInfo vmwareHypervisorHostInfo;
    private String vmMorId;
}
