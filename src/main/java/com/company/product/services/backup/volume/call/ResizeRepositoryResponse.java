/*
 * Reports a resize outcome: success, whether the volume is down, two reason texts and the new
 * capacity. Both flags start false and the reasons null, so a response built with no setters reads
 * as a failure with the volume up. Setters return this for chaining.
 */
package com.company.product.services.backup.volume.call;

public class ResizeRepositoryResponse {
    /**
     * Named with an is- prefix, while its setter takes volumeDown; the getter isVolumeDown reads
     * this field.
     */
    private boolean isVolumeDown = false;
    private boolean success = false;
    private String initialReason;
    private String reason;
    private long newCapacity;

    public ResizeRepositoryResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public ResizeRepositoryResponse setInitialReason(String initialReason) {
        this.initialReason = initialReason;
        return this;
    }

    public ResizeRepositoryResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public ResizeRepositoryResponse setVolumeDown(boolean volumeDown) {
        isVolumeDown = volumeDown;
        return this;
    }

    public ResizeRepositoryResponse setNewCapacity(long newCapacity) {
        this.newCapacity = newCapacity;
        return this;
    }

    public boolean isVolumeDown() {
        return isVolumeDown;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getInitialReason() {
        return initialReason;
    }

    public String getReason() {
        return reason;
    }

    public long getNewCapacity() {
        return newCapacity;
    }
}
