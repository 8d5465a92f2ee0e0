/*
 * Carries VMware savepoint metadata as a DTO: three string identifiers and two string-to-string
 * maps. They are set once through the constructor and read only through getters, since the class
 * has no setters.
 */
package com.company.product.hypervisors.vmware.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;

import java.util.Map;

public class VmwareSavepointMetadataDto implements SavepointMetadataDto {

    private String luVid;

    private String folderVid;

    private String configurationDatastoreVid;

    private Map<String, String> diskMap;

    private Map<String, String> nicMap;

    /**
     * The map references are stored as given, without copying, so any later change the caller
     * makes to those maps shows through getDiskMap and getNicMap.
     */
    public VmwareSavepointMetadataDto(String luVid, String folderVid, String configurationDatastoreVid,
            Map<String, String> diskMap, Map<String, String> nicMap) {
        this.luVid = luVid;
        this.folderVid = folderVid;
        this.configurationDatastoreVid = configurationDatastoreVid;
        this.diskMap = diskMap;
        this.nicMap = nicMap;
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

}
