/*
 * Holds a drive's name, uuid and path as plain strings, each null until it is set. Every setter
 * returns this, so all three values can be filled in one chained expression.
 */
package com.company.product.services.tape.device.drive.core.dto;

public class TapeDriveInfoDto {
    private String name;
    private String uuid;
    private String path;

    public String getName() {
        return name;
    }

    public TapeDriveInfoDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public TapeDriveInfoDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPath() {
        return path;
    }

    public TapeDriveInfoDto setPath(String path) {
        this.path = path;
        return this;
    }
}
