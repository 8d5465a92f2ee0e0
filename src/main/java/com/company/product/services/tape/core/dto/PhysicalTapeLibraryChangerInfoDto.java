/*
 * Holds the identifying details of one tape library changer and the drives behind it, as plain
 * mutable fields. Every setter assigns its field and returns the same instance, so a caller can
 * build one in a chain such as new PhysicalTapeLibraryChangerInfoDto().setPath(p).setDrives(list).
 * No field is checked or defaulted, so any of them may stay null.
 */
package com.company.product.services.tape.core.dto;

import java.util.List;

public class PhysicalTapeLibraryChangerInfoDto {

    private String path;

    private String uuid;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;

    /**
     * The list is kept by reference: setDrives stores the caller's object and getDrives returns
     * that same object, so a change made through either side shows up in the other.
     */
    private List<PhysicalTapeLibraryDriveInfoDto> drives;

    public String getDeviceName() {
        return deviceName;
    }

    public PhysicalTapeLibraryChangerInfoDto setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getScsiAddress() {
        return scsiAddress;
    }

    public PhysicalTapeLibraryChangerInfoDto setScsiAddress(String scsiAddress) {
        this.scsiAddress = scsiAddress;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public PhysicalTapeLibraryChangerInfoDto setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getPath() {
        return path;
    }

    public PhysicalTapeLibraryChangerInfoDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public PhysicalTapeLibraryChangerInfoDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public List<PhysicalTapeLibraryDriveInfoDto> getDrives() {
        return drives;
    }

    public PhysicalTapeLibraryChangerInfoDto setDrives(List<PhysicalTapeLibraryDriveInfoDto> drives) {
        this.drives = drives;
        return this;
    }

    @Override
    public String toString() {
        // Wraps the fields in braces with each string quoted, so an unset one prints as 'null';
        // the drive list prints through each drive's own toString, or as drives=null when unset.
        return "{" +
                "path='" + path + '\'' +
                ",uuid='" + uuid + '\'' +
                ",deviceName='" + deviceName + '\'' +
                ",scsiAddress='" + scsiAddress + '\'' +
                ",serialNumber='" + serialNumber + '\'' +
                ",drives=" + drives +
                '}';
    }
}
