/*
 * Holds one license snapshot: the installed license with its resolved type, purpose and vendor, a
 * mutable map of license properties and a worked-time counter. From these it derives, in
 * milliseconds, the time left before expiration, grace end, maintenance end and free usage end,
 * and the mode checks combine those durations. Every access to the property map that locks goes
 * through one private lock object. The update methods change the map in place, turning capability
 * flags off when a limited mode is entered. copyOf gives a state whose property map can be changed
 * without touching the source.
 */
package com.company.product.services.licensing.core.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.util.version.VersionService;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class LicensingState {
    /**
     * Property values keyed by license property; the map passed to the public constructor is held
     * as given, while copyOf gives each copy its own HashMap.
     */
    private Map<LicensingConstants.PROPERTY, Object> activeProperties;
    private ProductLicense license;
    private LicensingConstants.TYPE type;
    private LicensingConstants.PURPOSE purpose;
    private LicensingConstants.VENDOR vendor;
    /**
     * Milliseconds the product has worked, set by the constructor or updateWorkingTime; while it
     * is null every expiration and free usage duration reads as 0.
     */
    private Long timeWorkedMillis;
    private DateTime licenseInstallDate;
    private int restoreCounter;
    /**
     * Tracks whether the Office 365 capability flags were already switched off, so
     * updatePerpetualWithSubscriptionLimitedModeProps reports only the first entry into that mode.
     */
    private boolean perpetualWithSubscriptionLimitedModeActivated;
    /**
     * Guards reads and writes of activeProperties; Java monitors are reentrant, so methods holding
     * it may call others that take it again.
     */
    private final Object PROPERTIES_ACCESS_LOCK = new Object();

    /**
     * Used only by copyOf, which fills every field itself.
     */
    private LicensingState() {
    }

    /**
     * With a null license, type, purpose and vendor stay null and hasLicenseInstalled is false.
     */
    public LicensingState(ProductLicense license, DateTime licenseInstallDate, Long timeWorkedMillis, Map<LicensingConstants.PROPERTY, Object> properties) {
        this.license = license;
        this.licenseInstallDate = licenseInstallDate;
        this.timeWorkedMillis = timeWorkedMillis;
        this.activeProperties = properties;
        if( this.license != null ) {
            this.type = LicensingUtils.resolveType(this.license.getRawType(), this.license.getProperties());
            this.purpose = LicensingUtils.resolvePurpose(this.license.getPurpose());
            this.vendor = LicensingUtils.resolveVendor(this.license.getVendor());
        }
    }

    /**
     * The property map is copied into a new HashMap, so puts on the copy do not reach the source
     * map; the license and install date objects are shared.
     */
    public static LicensingState copyOf(LicensingState state) {
        LicensingState newState = new LicensingState();
        newState.activeProperties = new HashMap<>(state.activeProperties);
        newState.license = state.license;
        newState.type = state.type;
        newState.purpose = state.purpose;
        newState.vendor = state.vendor;
        newState.timeWorkedMillis = state.timeWorkedMillis;
        newState.licenseInstallDate = state.licenseInstallDate;
        newState.restoreCounter = state.restoreCounter;
        return newState;
    }

    /**
     * && binds tighter than ||, so an installed license is limited when it is past both expiration
     * and grace, or when the MED check fails. A license with no expiration properties has
     * getExpiresIn 0, which is not negative, so it is never limited by time.
     */
    public boolean isLimitedMode() {
        return !this.hasLicenseInstalled() || (this.getExpiresIn() < 0 && this.getGracePeriodEndsIn() < 0 || this.isInvalidMed());
    }

    /**
     * Example: expired 2 days ago (-172,800,000) with 7 grace days gives 432,000,000 > 0, so grace
     * mode; once the sum drops below 0, isLimitedMode takes over. At exactly 0 neither check
     * holds.
     */
    public boolean isGracePeriodMode() {
        return this.hasLicenseInstalled() && this.getExpiresIn() < 0 && this.getGracePeriodEndsIn() > 0;
    }

    public boolean isPerpetualWithSubscriptionLimitedMode() {
        return this.isPerpetualWithSubscription() && this.isMaintenanceHasEnded();
    }

    /**
     * Needs an installed license with no expiration property of any kind, a maintenance mode other
     * than NONE, and an Office 365 user count that is absent or above zero.
     */
    public boolean isPerpetualWithSubscription() {
        Integer office365LimitValue = this.getLicenseOffice365UserUnitLimitValue();
        return this.hasLicenseInstalled() && !this.hasRelativeExpiration() && this.hasRelativeMaintenanceEnd() && (office365LimitValue == null || office365LimitValue > 0);
    }

    /**
     * getMaintenanceEndsIn returns 0 unless both maintenance properties and the worked time are
     * present, so a missing value never counts as ended.
     */
    public boolean isMaintenanceHasEnded() {
        return this.hasLicenseInstalled() && this.getMaintenanceEndsIn() < 0;
    }

    public boolean isFreeUsagePeriodHasEnded() {
        return this.hasLicenseInstalled() && this.getFreeUsagePeriodExpiresIn() < 0;
    }

    /**
     * The MED check runs only for licenses that LicensingUtils.shouldEnforceMed selects by UUID;
     * the maintenance end date passed in is null when the maintenance mode is NONE.
     */
    public boolean isInvalidMed() {
        return this.shouldEnforceMed() && LicensingUtils.isInvalidMed(this.getMaintenanceEndDate(), VersionService.getProductVersion().getReleaseDate());
    }

    /**
     * A null map or a null value both yield defaultValue. The cast is unchecked, so a stored value
     * of another type fails with ClassCastException at the caller's assignment, not here.
     */
    public <T> T getProperty(LicensingConstants.PROPERTY property, T defaultValue) {
        Object value;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            value = properties != null && properties.get(property) != null ? properties.get(property) : defaultValue;
        }
        return (T)value;
    }

    /**
     * Splits on bare commas with no trimming: "a, b" gives ["a", " b"]; String.split drops
     * trailing empty parts.
     */
    public String[] getComaSeparatedProperty(LicensingConstants.PROPERTY property, String[] defaultValue) {
        String propValue = this.getProperty(property, null);
        return propValue == null ? defaultValue : propValue.split(",");
    }

    /**
     * The two arrays are parallel by index. A missing property takes defaultValue, and if that is
     * null too the property is skipped and counts as matching. The loop returns false at the first
     * mismatch.
     */
    public boolean ensurePropertyValues(LicensingConstants.PROPERTY[] propertiesToCheck, boolean[] expectedValues, Boolean defaultValue) {
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            for (int i = 0; i < propertiesToCheck.length; ++i) {
                Boolean value = (Boolean)properties.get(propertiesToCheck[i]);
                if (value == null) {
                    value = defaultValue;
                }
                if (value != null && value != expectedValues[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    public long getExpiresIn() {
        long result;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            // Returning inside the synchronized block still releases the lock; a null worked time
            // means no expiration can be measured yet.
            if (this.timeWorkedMillis == null) {
                return 0L;
            }
            result = 0L;
            Integer expirationDays = (Integer)properties.get(LicensingConstants.PROPERTY.EXPIRATION_DAYS);
            Integer expirationDaysChildTenant = (Integer)properties.get(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DAYS);
            Long expirationEndDate = (Long)properties.get(LicensingConstants.PROPERTY.EXPIRATION_DATE);
            Long expirationEndDateChildTenant = (Long)properties.get(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DATE);
            // The tenant's own expiration properties win; the child tenant pair is used only when
            // both own values are absent. With neither pair present the result stays 0.
            if (expirationDays == null && expirationEndDate == null) {
                if (expirationDaysChildTenant != null || expirationEndDateChildTenant != null) {
                    result = this.getExpiresInFor(expirationDaysChildTenant, expirationEndDateChildTenant);
                }
            } else {
                result = this.getExpiresInFor(expirationDays, expirationEndDate);
            }
        }
        return result;
    }

    public long getFreeUsagePeriodExpiresIn() {
        long result;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            if (this.timeWorkedMillis == null) {
                return 0L;
            }
            result = 0L;
            Long expirationDate = (Long)properties.get(LicensingConstants.PROPERTY.FREE_USAGE_PERIOD_DATE);
            if (expirationDate != null) {
                result = this.getExpiresInFor(null, expirationDate);
            }
        }
        return result;
    }

    /**
     * Copies the master state's free usage days and date into this map. A value missing on the
     * master is stored as null, which getProperty treats the same as an absent key.
     */
    public void updateFreeUsagePeriod(LicensingState masterTenantState) {
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            if (properties != null) {
                properties.put(LicensingConstants.PROPERTY.FREE_USAGE_PERIOD_DAYS, masterTenantState.getProperty(LicensingConstants.PROPERTY.FREE_USAGE_PERIOD_DAYS, null));
                properties.put(LicensingConstants.PROPERTY.FREE_USAGE_PERIOD_DATE, masterTenantState.getProperty(LicensingConstants.PROPERTY.FREE_USAGE_PERIOD_DATE, null));
            }
        }
    }

    /**
     * Callers pass at least one non-null argument. Days count down against worked time, a date
     * against the wall clock, and with both the earlier end wins. Example: 30 days with 10 days
     * worked gives 2,592,000,000 - 864,000,000 = 1,728,000,000 ms.
     */
    private long getExpiresInFor(Integer days, Long date) {
        long result;
        if (date == null) {
            result = (long)days * 86400000L - this.timeWorkedMillis;
        } else if (days == null) {
            result = date - System.currentTimeMillis();
        } else {
            result = Math.min((long)days * 86400000L - this.timeWorkedMillis, date - System.currentTimeMillis());
        }
        return result;
    }

    public long getGracePeriodEndsIn() {
        long endsIn;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            Integer graceDays = (Integer)properties.get(LicensingConstants.PROPERTY.GRACE_PERIOD_DAYS);
            // Grace days are added on top of getExpiresIn, which re-enters the same lock; with no
            // grace property the grace end equals the expiration.
            long result = graceDays != null ? this.parseDayToMilliseconds(graceDays) : 0L;
            endsIn = this.getExpiresIn() + result;
        }
        return endsIn;
    }

    private long parseDayToMilliseconds(int days) {
        // Example: 7 days gives 7 * 86,400 * 1000 = 604,800,000 ms.
        return days * 24 * 60 * 60 * 1000L;
    }

    public boolean hasRelativeExpiration() {
        boolean hasExpiration;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            // True when any of the four expiration keys, own or child tenant, has a value.
            hasExpiration = properties.get(LicensingConstants.PROPERTY.EXPIRATION_DAYS) != null || properties.get(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DAYS) != null || properties.get(LicensingConstants.PROPERTY.EXPIRATION_DATE) != null || properties.get(LicensingConstants.PROPERTY.CHILD_TENANT_EXPIRATION_DATE) != null;
        }
        return hasExpiration;
    }

    public long getMaintenanceEndsIn() {
        long maintenanceEndDate;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            long maintenanceEndsInByEndDate;
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            // A value is computed only when the maintenance mode is not NONE, worked time is known
            // and both maintenance days and end date are set; otherwise the result is 0.
            if (this.hasRelativeMaintenanceEnd() && this.timeWorkedMillis != null && properties.get(LicensingConstants.PROPERTY.MAINTENANCE_DAYS) != null && properties.get(LicensingConstants.PROPERTY.MAINTENANCE_END_DATE) != null) {
                maintenanceEndDate = (Long)properties.get(LicensingConstants.PROPERTY.MAINTENANCE_END_DATE);
                maintenanceEndsInByEndDate = maintenanceEndDate - System.currentTimeMillis();
                long maintenanceEndsInByTimeWorked = (long)((Integer)properties.get(LicensingConstants.PROPERTY.MAINTENANCE_DAYS)).intValue() * 86400000L - this.timeWorkedMillis.longValue();
                // The earlier of the two ends wins. Example: end date 5 days away but 3 days of
                // allowance left after worked time gives 259,200,000 ms.
                return Math.min(maintenanceEndsInByEndDate, maintenanceEndsInByTimeWorked);
            }
            maintenanceEndDate = 0L;
        }
        return maintenanceEndDate;
    }

    public boolean hasRelativeMaintenanceEnd() {
        boolean relative;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            // An absent MAINTENANCE_MODE property also counts as relative, since null does not
            // equal NONE.
            relative = LicensingConstants.MAINTENANCE_MODE.NONE.equals(this.activeProperties.get(LicensingConstants.PROPERTY.MAINTENANCE_MODE)) == false;
        }
        return relative;
    }

    public Long getMaintenanceEndDate() {
        Long endDate;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            endDate = this.hasRelativeMaintenanceEnd() ? (Long)this.activeProperties.get(LicensingConstants.PROPERTY.MAINTENANCE_END_DATE) : null;
        }
        return endDate;
    }

    /**
     * Changes the worked time used by every later duration call; it does not take the property
     * lock.
     */
    public void updateWorkingTime(Long timeWorkedMillis) {
        this.timeWorkedMillis = timeWorkedMillis;
    }

    public void updateRestoreCounter(int counter) {
        this.restoreCounter = counter;
    }

    public int getRestoreCounter() {
        return this.restoreCounter;
    }

    /**
     * Only switches flags off. Calling it with false leaves earlier false values in place, so
     * restoring them needs a new property map.
     */
    public void updateLimitedModeProps(boolean limitedMode) {
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            if (properties != null && limitedMode) {
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REPLICATION, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP_COPY, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_SITE_RECOVERY, false);
                properties.put(LicensingConstants.PROPERTY.GROUP_CAN_CREATE, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_TAPE, false);
                properties.put(LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, false);
                properties.put(LicensingConstants.PROPERTY.DASH_CAN_MASS_RUN, false);
                properties.put(LicensingConstants.PROPERTY.DASH_CAN_MASS_STOP, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_RUN_SCHEDULED, false);
                properties.put(LicensingConstants.PROPERTY.REPORT_CAN_CREATE, false);
                properties.put(LicensingConstants.PROPERTY.JOB_USE_REPORTING, false);
                properties.put(LicensingConstants.PROPERTY.REPORT_HISTORIC_CAN_CREATE, false);
                properties.put(LicensingConstants.PROPERTY.REPORT_APTARE_CAN_CREATE, false);
                properties.put(LicensingConstants.PROPERTY.TENANT_CAN_CREATE, false);
                properties.put(LicensingConstants.PROPERTY.TENANT_CAN_DELETE, false);
                properties.put(LicensingConstants.PROPERTY.TENANT_CAN_EDIT, false);
                properties.put(LicensingConstants.PROPERTY.TENANT_CAN_CLONE, false);
                properties.put(LicensingConstants.PROPERTY.ACTIVITY_CAN_START, false);
                properties.put(LicensingConstants.PROPERTY.ACTIVITY_CAN_STOP, false);
                properties.put(LicensingConstants.PROPERTY.ACTIVITY_CAN_REMOVE, false);
                properties.put(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE, false);
                properties.put(LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, false);
                properties.put(LicensingConstants.PROPERTY.SELF_BACKUP_CAN_STOP, false);
                properties.put(LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, false);
                properties.put(LicensingConstants.PROPERTY.DIRECT_CONNECT_CAN_USE, false);
                properties.put(LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, false);
                properties.put(LicensingConstants.PROPERTY.JOB_CAN_MERGE, false);
                properties.put(LicensingConstants.PROPERTY.JOB_USE_PRIORITY, false);
                properties.put(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
            }
        }
    }

    /**
     * Falls back to VM when the license sets no limit mode.
     */
    public LicensingConstants.LIMIT_MODE getLicenseUnitLimitType() {
        return this.getProperty(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE, LicensingConstants.LIMIT_MODE.VM);
    }

    /**
     * Returns true only on the call that first switches the three Office 365 flags off. Repeated
     * calls with true return false; a call with false or with a null map clears the flag, so the
     * next true call applies the flags and returns true again.
     */
    public boolean updatePerpetualWithSubscriptionLimitedModeProps(boolean perpetualWithSubscriptionLimitedMode) {
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            Map<LicensingConstants.PROPERTY, Object> properties = this.activeProperties;
            if (properties != null && perpetualWithSubscriptionLimitedMode) {
                if (!this.perpetualWithSubscriptionLimitedModeActivated) {
                    properties.put(LicensingConstants.PROPERTY.JOB_CAN_CREATE_OFFICE365, false);
                    properties.put(LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, false);
                    properties.put(LicensingConstants.PROPERTY.OFFICE365_RECOVERY_CAN_OLR, false);
                    this.perpetualWithSubscriptionLimitedModeActivated = true;
                    return true;
                }
            } else {
                this.perpetualWithSubscriptionLimitedModeActivated = false;
            }
            return false;
        }
    }

    public Integer getLicenseUnitLimitValue() {
        LicensingConstants.LIMIT_MODE limitMode = this.getLicenseUnitLimitType();
        // Socket mode reads SOCKET_COUNT; any other mode, including the VM default, reads
        // VM_COUNT.
        return this.getProperty(LicensingConstants.LIMIT_MODE.SOCKET.equals(limitMode) ? LicensingConstants.PROPERTY.SOCKET_COUNT : LicensingConstants.PROPERTY.VM_COUNT, null);
    }

    public Integer getLicenseUnitLimitValueForRtr() {
        LicensingConstants.LIMIT_MODE limitMode = this.getLicenseUnitLimitType();
        return this.getProperty(LicensingConstants.LIMIT_MODE.SOCKET.equals(limitMode) ? LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR : LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR, null);
    }

    public Integer getProtectedVmsLimitValue() {
        LicensingConstants.LIMIT_MODE limitMode = this.getLicenseUnitLimitType();
        // Protected VM counts apply only in socket mode; in any other mode the result is null even
        // if the property is set.
        return LicensingConstants.LIMIT_MODE.SOCKET.equals(limitMode) ? this.getProperty(LicensingConstants.PROPERTY.PROTECTED_VM_COUNT, null) : null;
    }

    public Integer getProtectedVmsLimitValueForRtr() {
        LicensingConstants.LIMIT_MODE limitMode = this.getLicenseUnitLimitType();
        // Same choice as getProtectedVmsLimitValue, using the RTR property.
        return LicensingConstants.LIMIT_MODE.SOCKET.equals(limitMode) ? this.getProperty(LicensingConstants.PROPERTY.PROTECTED_VM_COUNT_FOR_RTR, null) : null;
    }

    public Integer getLicenseSocketLimitValue() {
        return this.getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT, null);
    }

    public Integer getLicenseVmLimitValue() {
        return this.getProperty(LicensingConstants.PROPERTY.VM_COUNT, null);
    }

    public Integer getLicenseSocketLimitValueForRtr() {
        return this.getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR, null);
    }

    public Integer getLicenseVmLimitValueForRtr() {
        return this.getProperty(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR, null);
    }

    public Integer getLicenseEc2InstanceUnitLimitValue() {
        return this.getProperty(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT, null);
    }

    public Integer getLicensePhysicalServerUnitLimitValue() {
        return this.getProperty(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT, null);
    }

    public Integer getLicensePhysicalWorkstationUnitLimitValue() {
        return this.getProperty(LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT, null);
    }

    public Integer getLicenseOffice365UserUnitLimitValue() {
        return this.getProperty(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT, null);
    }

    public Integer getLicenseOracleDatabaseUnitLimitValue() {
        return this.getProperty(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT, null);
    }

    public Long getLicenseNasUnitLimitValue() {
        // Unlike the unit counts, the NAS size is read as a Long.
        return this.getProperty(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE, null);
    }

    /**
     * Returns the map itself, not a copy, so changes made through it change this state without
     * taking the lock.
     */
    public Map<LicensingConstants.PROPERTY, Object> getActiveProperties() {
        return this.activeProperties;
    }

    public DateTime getLicenseInstallDate() {
        return this.licenseInstallDate;
    }

    public ProductLicense getLicense() {
        return this.license;
    }

    public Long getTimeWorkedMillis() {
        return this.timeWorkedMillis;
    }

    public LicensingConstants.TYPE getLicenseType() {
        return this.type;
    }

    public LicensingConstants.PURPOSE getLicensePurpose() {
        return this.purpose;
    }

    public LicensingConstants.VENDOR getLicenseVendor() {
        return this.vendor;
    }

    public boolean hasLicenseInstalled() {
        return this.license != null;
    }

    public boolean shouldEnforceMed() {
        // False without a license; otherwise LicensingUtils decides from the license UUID.
        return this.license != null && LicensingUtils.shouldEnforceMed(this.license.getUuid());
    }

    public boolean shouldEnforceWorkloadCompatibility() {
        // A null license passes a null owner, and type and purpose are then null as well.
        String licenseOwner = this.license == null ? null : this.license.getOwnerName();
        return LicensingUtils.shouldEnforceWorkloadCompatibility(this.type, this.purpose, licenseOwner);
    }

    public boolean isWorkloadLicense() {
        boolean workloadLicense;
        synchronized (this.PROPERTIES_ACCESS_LOCK) {
            // LicensingUtils inspects the live map under the lock.
            workloadLicense = LicensingUtils.isWorkloadLicense(this.activeProperties);
        }
        return workloadLicense;
    }

    public boolean isPerpetualWithSubscriptionLimitedModeActivated() {
        return this.perpetualWithSubscriptionLimitedModeActivated;
    }
}
