/*
 * Describes one drive inside a tape library changer and is the element type of the changer's drive
 * list. Each setter returns this so a drive can be filled in one chained expression, and nothing
 * is validated.
 */
package com.company.product.services.tape.core.dto;

public class PhysicalTapeLibraryDriveInfoDto {

    private String uuid;

    private String path;

    /**
     * Boxed, so it stays null until setIndex is called and toString then prints index=null.
     */
    private Integer index;

    private String deviceName;

    private String scsiAddress;

    private String serialNumber;

    public String getPath() {
        return path;
    }

    public PhysicalTapeLibraryDriveInfoDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public PhysicalTapeLibraryDriveInfoDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public PhysicalTapeLibraryDriveInfoDto setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PhysicalTapeLibraryDriveInfoDto setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getScsiAddress() {
        return scsiAddress;
    }

    public PhysicalTapeLibraryDriveInfoDto setScsiAddress(String scsiAddress) {
        this.scsiAddress = scsiAddress;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public PhysicalTapeLibraryDriveInfoDto setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    @Override
    public String toString() {
        // Separates fields with ", " where the changer uses a bare comma, so a changer's text
        // shows its drives as {uuid='...', path='...', ...} entries inside its list.
        return "{" +
                "uuid='" + uuid + '\'' +
                ", path='" + path + '\'' +
                ", index=" + index +
                ", deviceName='" + deviceName + '\'' +
                ", scsiAddress='" + scsiAddress + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
