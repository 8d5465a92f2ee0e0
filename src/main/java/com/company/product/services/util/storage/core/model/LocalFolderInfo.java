package com.company.product.services.util.storage.core.model;

/**
 * Simple value object with information about one local data folder
 */
public class LocalFolderInfo {

    /**
     * local path, starting from the storage root
     */
    private final String localPath;

    /**
     * true, if the folder can be deleted while the product is running
     */
    private final boolean transientFolder;

    /**
     * true, if the subfolder by tenant options can be provided
     */
    public final boolean perTenant;

    /**
     * The argument order differs from the field order: perTenant comes before transientFolder. Two
     * adjacent booleans are easy to swap by mistake.
     */
    public LocalFolderInfo(String localPath, boolean perTenant, boolean transientFolder) {
        this.perTenant = perTenant;
        this.localPath = localPath;
        this.transientFolder = transientFolder;
    }

    public String getLocalPath() {
        return localPath;
    }

    public boolean isTransientFolder() {
        return transientFolder;
    }

    public boolean isPerTenant() {
        return perTenant;
    }
}
