/*
 * Wraps a single string-to-string NIC mapping; the constructor requires it, though the chained
 * setter can replace it later.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Network mapping of a VM recovered from a replica (source network to target network).
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryMappingInfo {

    private Map<String, String> vnicMapping;

    public VmRecoveryMappingInfo(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
    }
}
