/*
 * Holds recovery placement: the config datastore, folder and two string-to-string maps; the
 * constructor fills all four, and chained setters may replace any of them later.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a VM recovered from a backup goes: the datastore of its configuration, its folder, and the disk and network mappings.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryMappingInfo {

    private String configStorage;
    private String folder;
    /**
     * Maps are kept by reference, so later changes by the caller show through here.
     */
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public BackupRecoveryMappingInfo(String configStorage, String folder, Map<String, String> vdiskMapping, Map<String, String> vnicMapping) {
        this.configStorage = configStorage;
        this.folder = folder;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
