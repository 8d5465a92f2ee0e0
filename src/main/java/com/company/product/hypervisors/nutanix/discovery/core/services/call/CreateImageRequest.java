/*
 * Gathers the inputs for creating an image: name and description, a disk URL and checksum, the
 * target storage container, the discovery item it belongs to, a progress listener, and an optional
 * local image file with an upload flag. Every field is optional here and is set through chained
 * setters that return the same request, so a caller can build it in one expression and hand it on.
 * Nothing in this class checks that the fields agree with each other.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

public class CreateImageRequest {

    private String     imageName;
    private String     description;
    private String     diskUrl;
    private String     diskChecksum;
    private String     storageContainerUuid;
    /**
     * Stored by reference, so later changes to the passed object show through getDiscoveryItem.
     */
    private NutanixDiscoveryItem discoveryItem;

    private ProgressListener progressListener;

    private File       imageFile;
    /**
     * Primitive, so it reads false unless setUploadFile(true) is called; the getter and setter
     * drop the "is" prefix that the field name keeps.
     */
    private boolean    isUploadFile;


    public String getImageName() {
        return imageName;
    }

    public CreateImageRequest setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateImageRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDiskUrl() {
        return diskUrl;
    }

    public CreateImageRequest setDiskUrl(String diskUrl) {
        this.diskUrl = diskUrl;
        return this;
    }

    public String getDiskChecksum() {
        return diskChecksum;
    }

    public CreateImageRequest setDiskChecksum(String diskChecksum) {
        this.diskChecksum = diskChecksum;
        return this;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public CreateImageRequest setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public CreateImageRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public CreateImageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public File getImageFile() {
        return imageFile;
    }

    public CreateImageRequest setImageFile(File imageFile) {
        this.imageFile = imageFile;
        return this;
    }

    public boolean isUploadFile() {
        return isUploadFile;
    }

    public CreateImageRequest setUploadFile(boolean uploadFile) {
        isUploadFile = uploadFile;
        return this;
    }

    @Override
    public String toString() {
        // Prints the file's absolute path, or null when no file is set, and leaves out the
        // discovery item and the progress listener.
        return "CreateImageRequest{\n" +
                " imageName='" + imageName + '\'' +
                ",\n description='" + description + '\'' +
                ",\n diskUrl='" + diskUrl + '\'' +
                ",\n diskChecksum='" + diskChecksum + '\'' +
                ",\n storageContainerUuid='" + storageContainerUuid + '\'' +
                ",\n imageFile='" + (imageFile == null ? null : imageFile.getAbsoluteFile()) + '\'' +
                ",\n isUploadFile='" + isUploadFile + '\'' +
                '}';
    }
}
