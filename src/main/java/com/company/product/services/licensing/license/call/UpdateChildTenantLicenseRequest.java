/*
 * Holds the inputs for updating a child tenant's license: the master license and its property map,
 * an owner name, and a set of nullable unit and VM counts. It has no logic of its own. Each setter
 * stores its argument and returns the same object, so a request can be filled in one chained
 * expression. Each getter returns the field as stored. Nothing is validated or defaulted, so a
 * field that was never set reads back as null.
 */
package com.company.product.services.licensing.license.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;

import java.util.Map;

public class UpdateChildTenantLicenseRequest {

    private ProductLicense masterLicense;
    /**
     * The map is kept by reference, not copied, so any later change the caller makes to it is also
     * seen through getMasterProps.
     */
    private Map<LicensingConstants.PROPERTY, Object> masterProps;
    /**
     * All counts are boxed, so null marks a count that was not given and is distinct from zero.
     * Unboxing an unset count throws NullPointerException.
     */
    private Integer unitsShared;
    private Integer unitsEc2Instance;
    private Integer unitsPhysicalServer;
    private Integer unitsPhysicalWorkstation;
    private Integer unitsOffice365User;
    private Integer unitsOracleDatabase;
    private Integer protectedVms;
    /**
     * This is the only count held as a Long, so unlike the Integer counts it can go above
     * 2,147,483,647.
     */
    private Long unitsNasSize;
    private String ownerName;

    /**
     * This pair is stored apart from unitsShared and protectedVms, so setting one pair leaves the
     * other unchanged.
     */
    private Integer unitsSharedForRtr;
    private Integer protectedVmsForRtr;

    /**
     * This is a third pair of the same two counts, also independent of the others.
     */
    private Integer unitsSharedForMonitoring;
    private Integer protectedVmsForMonitoring;


    public ProductLicense getMasterLicense() {
        return masterLicense;
    }

    /**
     * Returns this rather than a copy, so every chained call modifies one instance. Nothing here
     * synchronizes access, so filling one request from several threads needs outside locking.
     */
    public UpdateChildTenantLicenseRequest setMasterLicense(ProductLicense masterLicense) {
        this.masterLicense = masterLicense;
        return this;
    }

    public Map<LicensingConstants.PROPERTY, Object> getMasterProps() {
        return masterProps;
    }

    public UpdateChildTenantLicenseRequest setMasterProps(Map<LicensingConstants.PROPERTY, Object> masterProps) {
        this.masterProps = masterProps;
        return this;
    }

    public Integer getUnitsShared() {
        return unitsShared;
    }

    public UpdateChildTenantLicenseRequest setUnitsShared(Integer unitsShared) {
        this.unitsShared = unitsShared;
        return this;
    }

    public Integer getUnitsEc2Instance() {
        return unitsEc2Instance;
    }

    public UpdateChildTenantLicenseRequest setUnitsEc2Instance(Integer unitsEc2Instance) {
        this.unitsEc2Instance = unitsEc2Instance;
        return this;
    }

    public Integer getUnitsPhysicalServer() {
        return unitsPhysicalServer;
    }

    public UpdateChildTenantLicenseRequest setUnitsPhysicalServer(Integer unitsPhysicalServer) {
        this.unitsPhysicalServer = unitsPhysicalServer;
        return this;
    }

    public Integer getUnitsPhysicalWorkstation() { return unitsPhysicalWorkstation;}

    public UpdateChildTenantLicenseRequest setUnitsPhysicalWorkstation(Integer unitsPhysicalWorkstation) {
        this.unitsPhysicalWorkstation = unitsPhysicalWorkstation;
        return this;
    }

    public Integer getUnitsOffice365User() { return unitsOffice365User; }

    public UpdateChildTenantLicenseRequest setUnitsOffice365User(Integer unitsOffice365User) {
        this.unitsOffice365User = unitsOffice365User;
        return this;
    }

    public Integer getUnitsOracleDatabase() {
        return unitsOracleDatabase;
    }

    public UpdateChildTenantLicenseRequest setUnitsOracleDatabase(Integer unitsOracleDatabase) {
        this.unitsOracleDatabase = unitsOracleDatabase;
        return this;
    }

    public Long getUnitsNasSize() {
        return unitsNasSize;
    }

    public UpdateChildTenantLicenseRequest setUnitsNasSize(Long unitsNasSize) {
        this.unitsNasSize = unitsNasSize;
        return this;
    }

    public Integer getProtectedVms() {
        return protectedVms;
    }

    public UpdateChildTenantLicenseRequest setProtectedVms(Integer protectedVms) {
        this.protectedVms = protectedVms;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public UpdateChildTenantLicenseRequest setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public Integer getUnitsSharedForRtr() {
        return unitsSharedForRtr;
    }

    public UpdateChildTenantLicenseRequest setUnitsSharedForRtr(Integer unitsSharedForRtr) {
        this.unitsSharedForRtr = unitsSharedForRtr;
        return this;
    }

    public Integer getProtectedVmsForRtr() {
        return protectedVmsForRtr;
    }

    public UpdateChildTenantLicenseRequest setProtectedVmsForRtr(Integer protectedVmsForRtr) {
        this.protectedVmsForRtr = protectedVmsForRtr;
        return this;
    }

    public Integer getUnitsSharedForMonitoring() {
        return unitsSharedForMonitoring;
    }

    public UpdateChildTenantLicenseRequest setUnitsSharedForMonitoring(Integer unitsSharedForMonitoring) {
        this.unitsSharedForMonitoring = unitsSharedForMonitoring;
        return this;
    }

    public Integer getProtectedVmsForMonitoring() {
        return protectedVmsForMonitoring;
    }

    public UpdateChildTenantLicenseRequest setProtectedVmsForMonitoring(Integer protectedVmsForMonitoring) {
        this.protectedVmsForMonitoring = protectedVmsForMonitoring;
        return this;
    }

}
