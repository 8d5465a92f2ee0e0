/*
 * Bean with chained setters, built from its three values; both maps are kept as passed, without
 * copying. The same type also serves as the mapping of replication jobs that start from a backup.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a VM recovered from a backup goes: the storage of its configuration, and the disk and network mappings.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryMappingInfo {

    private String configStorage;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public BackupRecoveryMappingInfo(String configStorage, Map<String, String> vdiskMapping, Map<String, String> vnicMapping) {
        this.configStorage = configStorage;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
