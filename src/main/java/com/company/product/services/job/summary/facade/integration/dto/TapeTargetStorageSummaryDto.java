/*
 * Base tape target summary whose protected fields are written directly by subclasses; here getType
 * returns the stored field, null until assigned.
 */
package com.company.product.services.job.summary.facade.integration.dto;

public class TapeTargetStorageSummaryDto implements TapeTargetStorageType {

    protected String vid;
    protected int tapeCartridgeCount;
    protected TYPE type;

    public String getVid() {
        return vid;
    }

    public int getTapeCartridgeCount() {
        return tapeCartridgeCount;
    }

    @Override
    public TYPE getType() {
        return type;
    }
}
