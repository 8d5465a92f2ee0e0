/*
 * Reports the outcome of creating an image: a success flag plus the identifiers and size of the
 * resulting image and VM disk. Instances start from success() or failed(), which differ only in
 * the flag, and the remaining fields are then filled with chained setters. Any field that is never
 * set stays null.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

public class CreateImageResponse {
    private boolean success;
    private String  imageUuid;
    private String  storageContainerUuid;
    private String  vmDiskId;
    /**
     * Boxed, so it stays null when it is never set, and toString then prints the word null.
     */
    private Long    vmDiskSize;

    public boolean isSuccess() {
        return success;
    }

    public CreateImageResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getImageUuid() {
        return imageUuid;
    }

    public CreateImageResponse setImageUuid(String imageUuid) {
        this.imageUuid = imageUuid;
        return this;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public CreateImageResponse setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public String getVmDiskId() {
        return vmDiskId;
    }

    public CreateImageResponse setVmDiskId(String vmDiskId) {
        this.vmDiskId = vmDiskId;
        return this;
    }

    public Long getVmDiskSize() {
        return vmDiskSize;
    }

    public CreateImageResponse setVmDiskSize(Long vmDiskSize) {
        this.vmDiskSize = vmDiskSize;
        return this;
    }

    /**
     * Returns a new instance on each call, so fields set on one response never affect another.
     */
    public static CreateImageResponse success() {
        return new CreateImageResponse().setSuccess(true);
    }

    public static CreateImageResponse failed() {
        return new CreateImageResponse().setSuccess(false);
    }

    @Override
    public String toString() {
        return "CreateImageResponse{\n" +
                " success=" + success +
                ",\n imageUuid='" + imageUuid + '\'' +
                ",\n storageContainerUuid='" + storageContainerUuid + '\'' +
                ",\n vmDiskId='" + vmDiskId + '\'' +
                ",\n vmDiskSize=" + vmDiskSize +
                '}';
    }
}
