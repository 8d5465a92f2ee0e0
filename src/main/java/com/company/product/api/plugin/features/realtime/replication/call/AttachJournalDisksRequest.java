/*
 * Plain request, not an AbstractJsonRequest, naming the host info, a VM by vmMorId and the disk
 * paths to attach, all set through chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class AttachJournalDisksRequest {
    private VmwareHypervisorHostInfo vmwareHypervisorHostInfo;
    private String vmMorId;
    private List<String> disksPath;
}
