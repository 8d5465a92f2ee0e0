/*
 * Holds the selectors for fetching one stored package (type, form, OS and architecture), plus a
 * download flag and a progress listener. Every setter returns this, so a request is built in one
 * chained expression. Any field left unset stays null, or false for the download flag.
 */
package com.company.product.services.transporter.storage.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants;

public class GetPackageRequest {

    private PackageStorageConstants.PACKAGE_TYPE packageType;
    private PackageStorageConstants.PACKAGE_FORM packageForm;
    private PackageStorageConstants.PACKAGE_OS packageOs;
    private PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;
    private boolean download;
    /**
     * Stored as given; the request itself does no null check, so a request built without a
     * listener carries null here.
     */
    private ProgressListener progressListener;

    public boolean isDownload() {
        return download;
    }

    /**
     * Returns the same instance, e.g. new GetPackageRequest().setPackageType(t).setDownload(true)
     * yields one object with both fields set.
     */
    public GetPackageRequest setDownload(boolean download) {
        this.download = download;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public GetPackageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
    
    public PackageStorageConstants.PACKAGE_FORM getPackageForm() {
        return packageForm;
    }

    public GetPackageRequest setPackageForm(PackageStorageConstants.PACKAGE_FORM packageForm) {
        this.packageForm = packageForm;
        return this;
    }

    public PackageStorageConstants.PACKAGE_TYPE getPackageType() {
        return packageType;
    }

    public GetPackageRequest setPackageType(PackageStorageConstants.PACKAGE_TYPE packageType) {
        this.packageType = packageType;
        return this;
    }

    public PackageStorageConstants.PACKAGE_OS getPackageOs() {
        return packageOs;
    }

    public GetPackageRequest setPackageOs(PackageStorageConstants.PACKAGE_OS packageOs) {
        this.packageOs = packageOs;
        return this;
    }

    public PackageStorageConstants.PACKAGE_ARCHITECTURE getPackageArchitecture() {
        return packageArchitecture;
    }

    public GetPackageRequest setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture) {
        this.packageArchitecture = packageArchitecture;
        return this;
    }



}
