/*
 * Socket count, VM count, hypervisor type and version of one inventoried host; the string fields
 * get accessors such as getVMwareHostHypervisorType.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An ESXi host in the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareHost {
    private long noOfVmsVMwareHost;
    private long noOfVmwareHostSocket;
    private String vMwareHostHypervisorType;
    private String vMwareHostHypervisorVersion;
}
