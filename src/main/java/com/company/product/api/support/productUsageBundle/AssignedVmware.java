/*
 * Version, socket count and VM count of one assigned vCenter; the counts are longs that read 0
 * until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A vCenter assigned to a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignedVmware {
    private String hypervisorVersion;
    private long noOfSocket;
    private long noOfVmsInVmwareHost;
}
