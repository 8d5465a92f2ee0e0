/*
 * OS type and version of one physical server assigned to a tenant, as strings that are null until
 * set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A physical server assigned to a tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AssignedPhysicalServer {
    private String physicalServerOsType;
    private String physicalServerOsVersion;
}
