/*
 * Socket count, VM count and version of one AssignedEsxiHost; both longs read 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An ESXi host assigned to a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignedEsxiHost {
    private long noOfSocket;
    private long noOfVm;
    private String version;
}
