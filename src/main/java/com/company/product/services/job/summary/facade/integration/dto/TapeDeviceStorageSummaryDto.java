/*
 * Tape-device variant of the tape target summary. It adds a location and chaining setters that
 * write the inherited protected vid and cartridge count directly.
 */
package com.company.product.services.job.summary.facade.integration.dto;

public class TapeDeviceStorageSummaryDto extends TapeTargetStorageSummaryDto {
    private String location;

    @Override
    public String getVid() {
        return super.getVid();
    }

    public TapeDeviceStorageSummaryDto setVid(String vid) {
        super.vid = vid;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public TapeDeviceStorageSummaryDto setLocation(String location) {
        this.location = location;
        return this;
    }

    @Override
    public int getTapeCartridgeCount() {
        return super.getTapeCartridgeCount();
    }

    public TapeDeviceStorageSummaryDto setTapeCartridgeCount(int tapeCartridgeCount) {
        super.tapeCartridgeCount = tapeCartridgeCount;
        return this;
    }
    /**
     * Ignores the inherited type field, which this class never sets, and always answers
     * TAPE_DEVICE.
     */
    @Override
    public TapeTargetStorageType.TYPE getType() {
        return TYPE.TAPE_DEVICE;
    }
}
