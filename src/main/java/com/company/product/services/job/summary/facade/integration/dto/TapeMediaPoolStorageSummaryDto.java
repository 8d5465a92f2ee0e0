/*
 * Media-pool variant of the tape target summary, with chaining setters that write the inherited
 * protected vid and cartridge count.
 */
package com.company.product.services.job.summary.facade.integration.dto;

public class TapeMediaPoolStorageSummaryDto extends TapeTargetStorageSummaryDto {

    @Override
    public String getVid() {
        return super.getVid();
    }

    public TapeMediaPoolStorageSummaryDto setVid(String vid) {
        super.vid = vid;
        return this;
    }

    @Override
    public int getTapeCartridgeCount() {
        return super.getTapeCartridgeCount();
    }

    public TapeMediaPoolStorageSummaryDto setTapeCartridgeCount(int tapeCartridgeCount) {
        super.tapeCartridgeCount = tapeCartridgeCount;
        return this;
    }
    /**
     * Always answers TAPE_MEDIAPOOL; the inherited type field is not consulted.
     */
    @Override
    public TapeTargetStorageType.TYPE getType() {
        return TYPE.TAPE_MEDIAPOOL;
    }
}
