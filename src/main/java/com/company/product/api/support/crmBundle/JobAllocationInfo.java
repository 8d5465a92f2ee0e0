/*
 * Socket and VM counts protected by jobs, held as one instance per hypervisor type in
 * ProductDeploymentInfo.jobAllocationInfoMap; every Integer stays null until set.
 */
package com.company.product.api.support.crmBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Sockets and VMs protected by jobs of one hypervisor type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobAllocationInfo {
    private Integer allocatedSocketCount;
    private Integer allocatedVmCount;
    private Integer allocatedRealtimeReplicationSocketCount;
    private Integer allocatedRealtimeReplicationVmCount;
}
