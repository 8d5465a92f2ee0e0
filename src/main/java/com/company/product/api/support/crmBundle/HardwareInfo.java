/*
 * Local CPU count and physical memory size; both are boxed, so null means the value was not filled
 * in.
 */
package com.company.product.api.support.crmBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Processors and memory of this machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HardwareInfo {
    private Integer cpuCount;
    private Long physicalMemorySize;
}
