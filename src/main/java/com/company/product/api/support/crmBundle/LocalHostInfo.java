/*
 * The local machine: a host type string, an awsEc2Instance flag, and nested OsInfo and
 * HardwareInfo objects, all null until set.
 */
package com.company.product.api.support.crmBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The machine this product runs on.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LocalHostInfo {
    private String hostType;
    private Boolean awsEc2Instance;
    private OsInfo osInfo;
    private HardwareInfo hardwareInfo;
}
