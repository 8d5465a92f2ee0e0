/*
 * Marks a tape target as a device, a media pool or NONE; both checks compare by identity, so NONE
 * fails each.
 */
package com.company.product.services.job.summary.facade.integration.dto;

public interface TapeTargetStorageType {
    public enum TYPE{

        TAPE_DEVICE,
        TAPE_MEDIAPOOL,
        NONE;
        public boolean isTapeDevice() {
            return this == TAPE_DEVICE;
        }
        public boolean isTapeMediaPool() {
            return this == TAPE_MEDIAPOOL;
        }
    }

    public TapeTargetStorageType.TYPE getType();
}
