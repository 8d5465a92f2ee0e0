/*
 * OS type and version of one inventoried physical workstation, both strings that stay null until
 * set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A physical workstation in the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalWorkstation {
    private String physicalWorkstationOSType;
    private String physicalWorkstationOSVersion;
}
