/*
 * Holds allocation totals and limits for a license: one counter per kind of licensed unit,
 * separate Rtr and Monitoring counters, and a property map. Every setter stores its value and
 * returns this, so a response can be built in a single chained expression, and getters return the
 * stored values unchanged. Nothing is computed here, so each number means whatever the code that
 * fills it in puts there.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants;

import java.util.Map;

public class ExtendedLicenseInfoResponse {

    /**
     * The int counters start at 0 and cannot be null, so a reader cannot tell a counter that was
     * never set from one set to zero.
     */
    private int totalAllocatedUnits;
    private int totalAllocatedEc2InstanceUnits;
    private int totalAllocatedPhysicalServerUnits;
    private int totalAllocatedPhysicalWorkstationUnits;
    private int totalAllocatedOffice365UserUnits;
    private int totalAllocatedOracleDatabaseUnits;
    /**
     * Long, unlike the int counters, so it stays null until setTotalAllocatedNasSizeUnits is
     * called; unboxing the getter's result into a long before then throws NullPointerException.
     */
    private Long totalAllocatedNasSizeUnits;
    /**
     * The three socket limits are Integer and null when unset, so callers comparing a usage count
     * against one must handle null first; for example, with int used = 5, the test used <=
     * getGlobalSocketLimit() throws NullPointerException when no limit was set.
     */
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
    /**
     * Rtr and Monitoring each pair a nullable socket limit with an int unit total, mirroring
     * globalSocketLimit and totalAllocatedUnits for the main counters.
     */
    private int totalAllocatedUnitsForRtr;
    private Integer globalSocketLimitForMonitoring;
    private int totalAllocatedUnitsForMonitoring;

    /**
     * Values are typed Object, so a reader must cast each entry to whatever type the writer put
     * in.
     */
    private Map<LicensingConstants.PROPERTY, Object> licenseProperties;

    public int getTotalAllocatedEc2InstanceUnits() {
        return totalAllocatedEc2InstanceUnits;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedEc2InstanceUnits(int totalAllocatedEc2InstanceUnits) {
        this.totalAllocatedEc2InstanceUnits = totalAllocatedEc2InstanceUnits;
        return this;
    }

    public int getTotalAllocatedPhysicalServerUnits() {
        return totalAllocatedPhysicalServerUnits;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedPhysicalServerUnits(int totalAllocatedPhysicalServerUnits) {
        this.totalAllocatedPhysicalServerUnits = totalAllocatedPhysicalServerUnits;
        return this;
    }

    public int getTotalAllocatedPhysicalWorkstationUnits() {
        return totalAllocatedPhysicalWorkstationUnits;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedPhysicalWorkstationUnits(int totalAllocatedPhysicalWorkstationUnits) {
        this.totalAllocatedPhysicalWorkstationUnits = totalAllocatedPhysicalWorkstationUnits;
        return this;
    }

    public int getTotalAllocatedOracleDatabaseUnits() {
        return totalAllocatedOracleDatabaseUnits;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedOracleDatabaseUnits(int totalAllocatedOracleDatabaseUnits) {
        this.totalAllocatedOracleDatabaseUnits = totalAllocatedOracleDatabaseUnits;
        return this;
    }

    public Long getTotalAllocatedNasSizeUnits() {
        return totalAllocatedNasSizeUnits;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedNasSizeUnits(Long totalAllocatedNasSizeUnits) {
        this.totalAllocatedNasSizeUnits = totalAllocatedNasSizeUnits;
        return this;
    }

    public Integer getGlobalSocketLimit() {
        return globalSocketLimit;
    }

    public ExtendedLicenseInfoResponse setGlobalSocketLimit(Integer globalSocketLimit) {
        this.globalSocketLimit = globalSocketLimit;
        return this;
    }

    public Map<LicensingConstants.PROPERTY, Object> getLicenseProperties() {
        return licenseProperties;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes the caller makes to it
     * show through getLicenseProperties.
     */
    public ExtendedLicenseInfoResponse setLicenseProperties(Map<LicensingConstants.PROPERTY, Object> licenseProperties) {
        this.licenseProperties = licenseProperties;
        return this;
    }

    public int getTotalAllocatedUnits() {
        return totalAllocatedUnits;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedUnits(int totalAllocatedUnits) {
        this.totalAllocatedUnits = totalAllocatedUnits;
        return this;
    }

    public int getTotalAllocatedOffice365UserUnits() {
        return totalAllocatedOffice365UserUnits;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedOffice365UserUnits(int totalAllocatedOffice365UserUnits) {
        this.totalAllocatedOffice365UserUnits = totalAllocatedOffice365UserUnits;
        return this;
    }

    public Integer getGlobalSocketLimitForRtr() {
        return globalSocketLimitForRtr;
    }

    public ExtendedLicenseInfoResponse setGlobalSocketLimitForRtr(Integer globalSocketLimitForRtr) {
        this.globalSocketLimitForRtr = globalSocketLimitForRtr;
        return this;
    }

    public int getTotalAllocatedUnitsForRtr() {
        return totalAllocatedUnitsForRtr;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedUnitsForRtr(int totalAllocatedUnitsForRtr) {
        this.totalAllocatedUnitsForRtr = totalAllocatedUnitsForRtr;
        return this;
    }

    public Integer getGlobalSocketLimitForMonitoring() {
        return globalSocketLimitForMonitoring;
    }

    public ExtendedLicenseInfoResponse setGlobalSocketLimitForMonitoring(Integer globalSocketLimitForMonitoring) {
        this.globalSocketLimitForMonitoring = globalSocketLimitForMonitoring;
        return this;
    }

    public int getTotalAllocatedUnitsForMonitoring() {
        return totalAllocatedUnitsForMonitoring;
    }

    public ExtendedLicenseInfoResponse setTotalAllocatedUnitsForMonitoring(int totalAllocatedUnitsForMonitoring) {
        this.totalAllocatedUnitsForMonitoring = totalAllocatedUnitsForMonitoring;
        return this;
    }
}
