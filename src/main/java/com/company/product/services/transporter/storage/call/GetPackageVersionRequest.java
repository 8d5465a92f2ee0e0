/*
 * Holds four package selectors (type, form, OS and architecture), each null until its setter runs.
 * It has no download flag or progress listener, unlike the fetch request.
 */
package com.company.product.services.transporter.storage.call;

import com.company.product.services.transporter.storage.PackageStorageConstants;

public class GetPackageVersionRequest {

    private PackageStorageConstants.PACKAGE_TYPE packageType;
    private PackageStorageConstants.PACKAGE_FORM packageForm;
    private PackageStorageConstants.PACKAGE_OS packageOs;
    private PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture;

    public PackageStorageConstants.PACKAGE_FORM getPackageForm() {
        return packageForm;
    }

    /**
     * Returns this, so e.g. new GetPackageVersionRequest().setPackageType(t).setPackageOs(os) sets
     * two selectors on one instance in a single expression.
     */
    public GetPackageVersionRequest setPackageForm(PackageStorageConstants.PACKAGE_FORM packageForm) {
        this.packageForm = packageForm;
        return this;
    }

    public PackageStorageConstants.PACKAGE_TYPE getPackageType() {
        return packageType;
    }

    public GetPackageVersionRequest setPackageType(PackageStorageConstants.PACKAGE_TYPE packageType) {
        this.packageType = packageType;
        return this;
    }

    public PackageStorageConstants.PACKAGE_OS getPackageOs() {
        return packageOs;
    }

    public GetPackageVersionRequest setPackageOs(PackageStorageConstants.PACKAGE_OS packageOs) {
        this.packageOs = packageOs;
        return this;
    }

    public PackageStorageConstants.PACKAGE_ARCHITECTURE getPackageArchitecture() {
        return packageArchitecture;
    }

    public GetPackageVersionRequest setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE packageArchitecture) {
        this.packageArchitecture = packageArchitecture;
        return this;
    }



}
