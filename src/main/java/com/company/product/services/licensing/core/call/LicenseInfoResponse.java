/*
 * Holds the summary of a license: whether one is installed, its identity and LicensingConstants
 * categories, its expiration, grace and maintenance timings, and its limited-mode flags. It is a
 * plain holder whose setters each return this; getters come first and setters after them, in the
 * same field order. Nothing here derives one value from another, so keeping the flags consistent
 * with the timing fields, for example hasExpiration with expiresIn, is left to whoever fills it
 * in.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants;

public class LicenseInfoResponse {

    /**
     * An instance built without setters reads as not installed. The primitive fields default to
     * false or 0, while the String, enum and maintenanceEndDate fields default to null.
     */
    private boolean installed;
    private String serial;
    private String client;
    private LicensingConstants.TYPE type;
    private LicensingConstants.PURPOSE purpose;
    private LicensingConstants.VENDOR vendor;
    private LicensingConstants.MAINTENANCE_MODE maintenanceMode;
    private boolean hasExpiration;
    private long expiresIn;
    private long gracePeriodEndsIn;
    private boolean hasMaintenanceEnd;
    private long maintenanceEndsIn;
    /**
     * Boxed Long, unlike the primitive maintenanceEndsIn, so it can be null when no date was set;
     * unboxing it without a null check throws NullPointerException.
     */
    private Long maintenanceEndDate;
    /**
     * The is prefix is part of the field name, so the accessors are isLimitedMode() and
     * setLimitedMode(boolean). JavaBeans introspection therefore sees the property as limitedMode.
     */
    private boolean isLimitedMode;
    private boolean isPerpetualWithSubscriptionLimitedMode;
    private long freeUsagePeriodExpiresIn;

    public boolean isInstalled() {
        return installed;
    }


    public String getSerial() {
        return serial;
    }

    public String getClient() {
        return client;
    }

    public LicensingConstants.TYPE getType() {
        return type;
    }

    public LicensingConstants.PURPOSE getPurpose() {
        return purpose;
    }

    public LicensingConstants.VENDOR getVendor() {
        return vendor;
    }

    public LicensingConstants.MAINTENANCE_MODE getMaintenanceMode() {
        return maintenanceMode;
    }

    /**
     * The accessor for hasExpiration is named isHasExpiration, following the boolean is-getter
     * pattern; isHasMaintenanceEnd does the same for hasMaintenanceEnd.
     */
    public boolean isHasExpiration() {
        return hasExpiration;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public long getGracePeriodEndsIn() {
        return gracePeriodEndsIn;
    }

    public boolean isHasMaintenanceEnd() {
        return hasMaintenanceEnd;
    }

    public long getMaintenanceEndsIn() {
        return maintenanceEndsIn;
    }

    public Long getMaintenanceEndDate() {
        return maintenanceEndDate;
    }

    public boolean isLimitedMode() {
        return isLimitedMode;
    }

    public boolean isPerpetualWithSubscriptionLimitedMode() {
        return isPerpetualWithSubscriptionLimitedMode;
    }

    public long getFreeUsagePeriodExpiresIn() {
        return freeUsagePeriodExpiresIn;
    }

    public LicenseInfoResponse setInstalled(boolean installed) {
        this.installed = installed;
        return this;
    }

    public LicenseInfoResponse setSerial(String serial) {
        this.serial = serial;
        return this;
    }

    public LicenseInfoResponse setClient(String client) {
        this.client = client;
        return this;
    }

    public LicenseInfoResponse setType(LicensingConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public LicenseInfoResponse setPurpose(LicensingConstants.PURPOSE purpose) {
        this.purpose = purpose;
        return this;
    }

    public LicenseInfoResponse setVendor(LicensingConstants.VENDOR vendor) {
        this.vendor = vendor;
        return this;
    }

    public LicenseInfoResponse setMaintenanceMode(LicensingConstants.MAINTENANCE_MODE maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
        return this;
    }

    public LicenseInfoResponse setHasExpiration(boolean hasExpiration) {
        this.hasExpiration = hasExpiration;
        return this;
    }

    public LicenseInfoResponse setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }

    public LicenseInfoResponse setGracePeriodEndsIn(long gracePeriodEndsIn) {
        this.gracePeriodEndsIn = gracePeriodEndsIn;
        return this;
    }

    public LicenseInfoResponse setHasMaintenanceEnd(boolean hasMaintenanceEnd) {
        this.hasMaintenanceEnd = hasMaintenanceEnd;
        return this;
    }

    public LicenseInfoResponse setMaintenanceEndsIn(long maintenanceEndsIn) {
        this.maintenanceEndsIn = maintenanceEndsIn;
        return this;
    }

    public LicenseInfoResponse setMaintenanceEndDate(Long maintenanceEndDate) {
        this.maintenanceEndDate = maintenanceEndDate;
        return this;
    }

    /**
     * The parameter carries the is prefix and assigns the isLimitedMode field, the same pattern as
     * setPerpetualWithSubscriptionLimitedMode below.
     */
    public LicenseInfoResponse setLimitedMode(boolean isLimitedMode) {
        this.isLimitedMode = isLimitedMode;
        return this;
    }

    public LicenseInfoResponse setPerpetualWithSubscriptionLimitedMode(boolean isPerpetualWithSubscriptionLimitedMode) {
        this.isPerpetualWithSubscriptionLimitedMode = isPerpetualWithSubscriptionLimitedMode;
        return this;
    }

    public LicenseInfoResponse setFreeUsagePeriodExpiresIn(long freeUsagePeriodExpiresIn) {
        this.freeUsagePeriodExpiresIn = freeUsagePeriodExpiresIn;
        return this;
    }

}
