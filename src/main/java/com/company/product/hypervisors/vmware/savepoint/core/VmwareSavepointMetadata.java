/*
 * Holds the placement that a VMware savepoint's metadata recorded for its machine; the fields
 * cannot change after construction. getSavepointMetadata of the savepoint processing integration
 * builds it from parsed JSON, and returns null instead when there is no metadata.
 */
package com.company.product.hypervisors.vmware.savepoint.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import java.util.Map;

/**
 * Where the machine of a VMware savepoint lived when it was saved: its resource pool, host or cluster (the LU), its
 * folder and the datastore of its configuration, and the datastores of its disks and the networks of its NICs, each
 * keyed by the disk or NIC.
 */
public class VmwareSavepointMetadata implements SavepointMetadata {

    private final String luVid;
    private final String folderVid;
    private final String configurationDatastoreVid;
    /**
     * The disk map is keyed by disk and the NIC map by NIC. Both are stored and returned as given,
     * without a copy, and nothing here rejects null.
     */
    private final Map<String, String> diskMap;
    private final Map<String, String> nicMap;

    public VmwareSavepointMetadata(String luVid, String folderVid, String configurationDatastoreVid,
                                   Map<String, String> diskMap, Map<String, String> nicMap) {
        this.luVid = luVid;
        this.folderVid = folderVid;
        this.configurationDatastoreVid = configurationDatastoreVid;
        this.diskMap = diskMap;
        this.nicMap = nicMap;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    public String getLuVid() {
        return luVid;
    }

    public String getFolderVid() {
        return folderVid;
    }

    public String getConfigurationDatastoreVid() {
        return configurationDatastoreVid;
    }

    public Map<String, String> getDiskMap() {
        return diskMap;
    }

    public Map<String, String> getNicMap() {
        return nicMap;
    }

    @Override
    public String toString() {
        // Prints all five fields, the maps through their own toString.
        return "VmwareSavepointMetadata{luVid='" + luVid + "', folderVid='" + folderVid + "', configurationDatastoreVid='"
                + configurationDatastoreVid + "', diskMap=" + diskMap + ", nicMap=" + nicMap + '}';
    }
}
