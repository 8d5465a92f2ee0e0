/*
 * OS name and version of one discovered physical workstation, both null until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered physical workstation.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredPhysicalWorkstation {
    private String osName;
    private String osVersion;
}
