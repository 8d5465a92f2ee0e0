/*
 * Operating system name, version and architecture of the local machine as plain strings, null when
 * unset.
 */
package com.company.product.api.support.crmBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Operating system of this machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OsInfo {
    private String name;
    private String version;
    private String arch;
}
