/*
 * Carries a drive's UUID and mount point; Lombok adds getters, equality and toString, and the
 * setters return this so calls can be chained.
 */
package com.company.product.services.indexing.core.dto;

import lombok.Data;

@Data
public class DriveInfoDto {
    private String driveUuid;
    private String mountPoint;

    public DriveInfoDto setDriveUuid(String driveUuid) {
        this.driveUuid = driveUuid;
        return this;
    }

    public DriveInfoDto setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
        return this;
    }
}
