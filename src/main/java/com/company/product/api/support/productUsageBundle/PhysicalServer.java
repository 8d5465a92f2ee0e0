/*
 * OS version and type of one inventoried physical server, both strings that stay null until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A physical server in the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalServer {
    private String physicalServerOSVersion;
    private String physicalServerOsType;
}
