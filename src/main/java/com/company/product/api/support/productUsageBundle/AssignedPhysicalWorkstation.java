/*
 * OS type and version of one physical workstation assigned to a tenant, as strings that stay null
 * until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A physical workstation assigned to a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignedPhysicalWorkstation {
    private String physicalWorkstationOsType;
    private String physicalWorkstationOsVersion;
}
