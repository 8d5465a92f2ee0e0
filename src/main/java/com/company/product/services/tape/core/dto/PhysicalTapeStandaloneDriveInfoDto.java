/*
 * Holds the details of a tape drive that is not part of a changer, as plain mutable fields. It has
 * an address field where the library drive has scsiAddress. As with the library classes, every
 * setter returns this for chaining and no value is checked or defaulted.
 */
package com.company.product.services.tape.core.dto;

public class PhysicalTapeStandaloneDriveInfoDto {

    private String deviceName;

    private String address;

    private String serialNumber;

    private String path;

    /**
     * Boxed Integer, so it stays null until setIndex is called.
     */
    private Integer index;

    private String uuid;

    public String getDeviceName() {
        return deviceName;
    }

    public PhysicalTapeStandaloneDriveInfoDto setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public PhysicalTapeStandaloneDriveInfoDto setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public PhysicalTapeStandaloneDriveInfoDto setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public String getPath() {
        return path;
    }

    public PhysicalTapeStandaloneDriveInfoDto setPath(String path) {
        this.path = path;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public PhysicalTapeStandaloneDriveInfoDto setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public PhysicalTapeStandaloneDriveInfoDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String toString() {
        // Starts the text with the class name, so a line such as
        // PhysicalTapeStandaloneDriveInfoDto{deviceName='...', ...} can be told apart from the
        // unnamed brace text of the library classes.
        return "PhysicalTapeStandaloneDriveInfoDto{" +
                "deviceName='" + deviceName + '\'' +
                ", address='" + address + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", path='" + path + '\'' +
                ", index=" + index +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
