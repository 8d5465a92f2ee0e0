/*
 * Immutable pair of a machine's managed object id and its server's connection settings.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A virtual machine as the server knows it: its managed object id and how to reach its server.
 */
@Getter
@AllArgsConstructor
public class VmwareVmInfo {
    private final String morId;
    private final VmwareHostInfo hostInfo;
}
