/*
 * Built through its constructor with the disk id list left null, then filled by repeated addDiskId
 * calls. The other fields change through Lombok setters that chain.
 */
package com.company.product.api.plugin.plugins.generic.job.common;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How one volume of a machine is backed up: its path, whether it is processed, whether its snapshot can be read, and the disks it spans.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VolumeMappingInfo {

    private String volumeIdentifier;
    private String volumePath;
    private boolean process;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean snapshotReadSupport;
    private boolean clusterDisk;
    private List<String> diskIds;

    public VolumeMappingInfo(String volumeIdentifier, String volumePath, boolean process, Boolean snapshotReadSupport, boolean clusterDisk) {
        this.volumeIdentifier = volumeIdentifier;
        this.volumePath = volumePath;
        this.process = process;
        this.snapshotReadSupport = snapshotReadSupport;
        this.clusterDisk = clusterDisk;
    }

    public VolumeMappingInfo addDiskId(String diskId) {
        // Creates the list lazily, so a volume that never gets a disk keeps a null list rather
        // than an empty one.
        if (diskIds == null) {
            diskIds = new ArrayList<>();
        }
        // Duplicates are not filtered, so adding the same id twice lists it twice.
        diskIds.add(diskId);
        return this;
    }
}
