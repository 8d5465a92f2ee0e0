/*
 * Replica placement: the config datastore, the folder, the disk and NIC maps, and the thin-disk
 * flag; the constructor sets all five.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where the replica goes: the datastore of its configuration, its folder, the disk and network mappings.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationMappingInfo {

    private String configStorage;
    private String folder;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;
    /**
     * Unlike BackupRecoveryMappingInfo, the thin-disk choice travels with the mapping here and not
     * on the job.
     */
    private boolean convertToThinDisk;

    public VmReplicationMappingInfo(String configStorage, String folder, Map<String, String> vdiskMapping, Map<String, String> vnicMapping, boolean convertToThinDisk) {
        this.configStorage = configStorage;
        this.folder = folder;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
        this.convertToThinDisk = convertToThinDisk;
    }
}
