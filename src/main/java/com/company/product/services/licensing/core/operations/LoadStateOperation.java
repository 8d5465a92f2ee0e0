/*
 * Builds a LicensingState from a ProductLicense and either a stored LicensingStatus or a
 * HiveLicensingState. Both public entry points follow the same steps. They pick the worked time
 * and install date, create the state around an empty property map, fill that map by typing each
 * PROPERTY value the license resolves, then post-process the limited-mode flags.
 * readLicenseProperties converts raw strings to Boolean, Integer, Long or enum values, fills in
 * defaults for some properties and then adjusts related properties. postProcessLicenseState works
 * out the limited-mode flag, taking the master tenant's state into account when multitenancy is
 * on.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.MAINTENANCE_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean; apart from the injected alerter it keeps no fields that change, and each call
 * builds its own map and LicensingState.
 */
@Component
public class LoadStateOperation {

    @Qualifier("AlerterLicensing")
    private final Alerter alerter;

    /**
     * Initial capacity for the property map, equal to the number of PROPERTY constants, since
     * readLicenseProperties visits each of them once.
     */
    private static final int LICENSE_PROPERTY_COUNT = PROPERTY.values().length;

    /**
     * The status supplies worked time and install date only when it exists and either no license
     * is given or the status belongs to the same license UUID. Example: a license with UUID A and
     * a status saved for UUID B gives worked time 0 and an install date of now. A null license
     * with no status gives a null install date. masterTenantState may be null and is only
     * consulted in multitenancy mode.
     */
    public LicensingState loadFromState(@N LicensingStatus status, @N ProductLicense license, LicensingState masterTenantState) {
        Map<PROPERTY, Object> activeProperties = new HashMap<>(LICENSE_PROPERTY_COUNT);
        long timeWorkedMillis = 0L;
        DateTime licenseInstallDate;
        // license.getUuid() is dereferenced without a check, so a non-null license must carry a
        // UUID.
        if(status != null && (license == null || license.getUuid().equals(status.getLicenseUuid()))) {
            timeWorkedMillis = status.getWorkTime();
            licenseInstallDate = status.getLicenseInstallDate();
        } else {
            licenseInstallDate = license == null ? null : DatetimeUtils.getCurrentDatetime();
        }

        // The map is handed to the constructor while still empty and is filled by
        // readLicenseProperties on the next line; post-processing runs only after that.
        LicensingState licensingState = new LicensingState(license, licenseInstallDate, timeWorkedMillis, activeProperties);
        readLicenseProperties(activeProperties, license);
        postProcessLicenseState(licensingState, masterTenantState);
        return licensingState;
    }

    /**
     * Hive values are used only for a trial license whose UUID matches the hive state. Otherwise
     * the timeWorked argument is used when it is non-null, and worked time stays 0 when it is
     * null. For a non-trial license the hive state is ignored even if the UUIDs match.
     */
    public LicensingState loadFromHive(@N HiveLicensingState hiveState, @N ProductLicense license, @N Long timeWorked) {
        Map<PROPERTY, Object> activeProperties = new HashMap<>(40);
        long timeWorkedMillis = 0L;
        DateTime licenseInstallDate = license != null ? DatetimeUtils.getCurrentDatetime() : null;
        if (hiveState != null && license!= null && license.isTrial() && license.getUuid().equals(hiveState.getLicenseUuid())) {
            // Null or non-positive hive times collapse to 0, so a stored -5 becomes 0 and never
            // reduces the worked time.
            timeWorkedMillis = (hiveState.getTimeWorked() != null && hiveState.getTimeWorked() > 0) ? hiveState.getTimeWorked() : 0;
            // With no stored install date, the date of now set above is kept.
            if (hiveState.getInstallDate() != null) {
                licenseInstallDate = hiveState.getInstallDate();
            }
        } else if (timeWorked != null){
            timeWorkedMillis = timeWorked;
        }
        LicensingState licensingState = new LicensingState(license, licenseInstallDate, timeWorkedMillis, activeProperties);
        readLicenseProperties(activeProperties, license);
        // No master tenant state is passed here, so only the state's own limited-mode flag is
        // used.
        postProcessLicenseState(licensingState, null);
        return licensingState;
    }

    /**
     * limitedMode starts from the state's own flag. In multitenancy mode a limited master forces
     * it to true, but a non-limited master never clears a true own flag. updateFreeUsagePeriod
     * runs whenever a master state is present in that mode, whatever the master's flag.
     */
    private void postProcessLicenseState(LicensingState dto, LicensingState masterTenantState) {
        boolean limitedMode = dto.isLimitedMode();
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            if (masterTenantState != null ) {
                if (masterTenantState.isLimitedMode()) {
                    limitedMode = masterTenantState.isLimitedMode();
                }
                dto.updateFreeUsagePeriod(masterTenantState);
            }
        }
        // The logged values come from the state before updateLimitedModeProps runs, which is
        // useful when comparing them with the resulting properties.
        alerter.l7info("services.licensing.postprocess.limited.mode", limitedMode, dto.isPerpetualWithSubscriptionLimitedMode(), String.valueOf(dto.getTimeWorkedMillis()), String.valueOf(dto.getMaintenanceEndsIn()));
        dto.updateLimitedModeProps(limitedMode);
    }

    /**
     * Each PROPERTY gets a typed value resolved through the license type, so defaults for that
     * type can fill keys the license omits. Properties not handled by a case get no entry at all.
     * A null license leaves the map empty, and every later get on it returns null.
     */
    private void readLicenseProperties(Map<PROPERTY, Object> properties, @N ProductLicense license) {
        if(license == null) {
            //Keep empty props
            return;
        }
        // The type is resolved once and reused for every property lookup and for the BASIC and PRO
        // rules below.
        final LicensingConstants.TYPE licenseType = LicensingUtils.resolveType(license.getRawType(), license.getProperties());
        for (PROPERTY property : PROPERTY.values()) {
            String value = LicensingUtils.resolveValue(licenseType, property, license.getProperties());
            switch (property) {
                case BACKUP_REPOSITORY_ALLOW_CIFS:
                case BACKUP_REPOSITORY_ALLOW_NFS:
                case BACKUP_REPOSITORY_ALLOW_LOCAL:
                case BACKUP_REPOSITORY_ALLOW_AWS_EBS:
                case BACKUP_REPOSITORY_ALLOW_AWS_S3:
                case BACKUP_REPOSITORY_ALLOW_WASABI:
                case BACKUP_REPOSITORY_ALLOW_BACKBLAZE:
                case BACKUP_REPOSITORY_ALLOW_DEDUPLICATION_APPLIANCE:
                case BACKUP_REPOSITORY_ALLOW_START_MAINTENANCE:
                case BACKUP_REPOSITORY_ALLOW_AZURE_BLOB:
                case BACKUP_REPOSITORY_ALLOW_S3_COMPATIBLE:
                case JOB_CAN_CREATE:
                case GROUP_CAN_CREATE:
                case JOB_CAN_EDIT:
                case JOB_CAN_RUN_ADHOC:
                case JOB_CAN_RUN_SCHEDULED:
                case JOB_CAN_ENABLE:
                case JOB_CAN_DELETE:
                case JOB_CAN_CREATE_BACKUP:
                case JOB_CAN_CREATE_RECOVERY:
                case JOB_CAN_CREATE_REPLICA_FAILOVER:
                case JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER:
                case JOB_CAN_CREATE_FLASH_VM_BOOT:
                case JOB_CAN_CREATE_BACKUP_COPY:
                case JOB_CAN_CREATE_SITE_RECOVERY:
                case JOB_CAN_CREATE_TAPE:
                case JOB_CAN_CREATE_TAPE_RECOVERY_VM:
                case JOB_CAN_CREATE_AWS:
                case JOB_CAN_CREATE_VMWARE:
                case JOB_CAN_CREATE_HYPER_V:
                case JOB_CAN_CREATE_PHYSICAL:
                case JOB_CAN_CREATE_NUTANIX:
                case JOB_CAN_CREATE_OFFICE365:
                case JOB_CAN_CREATE_ORACLE_DATABASE:
                case JOB_CAN_CREATE_VCLOUD:
                case JOB_CAN_CREATE_NAS:
                case JOB_USE_SCHEDULE:
                case JOB_USE_TRIGGER_SCHEDULE:
                case JOB_USE_CBT:
                case JOB_USE_COMPRESSION:
                case JOB_USE_ENCRYPTION:
                case JOB_USE_MALWARE_DETECTION:
                case JOB_USE_THIN_DISKS:
                case JOB_USE_APP_AWARE:
                case JOB_USE_TRANSPORT_MODE:
                case JOB_USE_LAST_N_RP:
                case JOB_USE_LAST_DAYS_RP:
                case JOB_USE_RUN_IMMEDIATELY:
                case JOB_USE_POWER_ON_RECOVERED_VM:
                case JOB_USE_GENERATE_MAC_ADDRESS:
                case JOB_USE_REPORTING:
                case JOB_USE_DIFFERENTIAL_DATA_TRANSFER:
                case JOB_USE_BACKUP_SEEDING:
                case JOB_USE_VM_SEEDING:
                case JOB_USE_LU_SOURCES:
                case JOB_USE_PRE_POST_ACTIONS:
                case JOB_USE_LOG_TRUNCATION:
                case JOB_USE_FLASH_VM_BOOT_VERIFICATION:
                case JOB_USE_CALENDAR_VIEW:
                case JOB_USE_POLICY:
                case JOB_USE_BACKUP_FROM_STORAGE_SNAPSHOT:
                case MONITORING_CAN_CREATE:
                case JOB_USE_INSTALLED_VM_AGENT:
                case JOB_USE_FILE_INDEXING:
                case REPORT_CAN_CREATE:
                case REPORT_HISTORIC_CAN_CREATE:
                case REPORT_APTARE_CAN_CREATE:
                case SYS_CAN_USE_CLI:
                case SYS_CAN_USE_MT:
                case SYS_CAN_USE_BRANDING:
                case SYS_CAN_USE_VMWARE_FREE_ESX:
                case SYS_CAN_VERIFY_BACKUP:
                case SYS_CAN_AUTOSEND_BUNDLES:
                case SYS_CAN_USE_HTTP_API:
                case SYS_SUBSCRIPTION_MODE:
                case SYS_CAN_SKIP_SWAP:
                case SYS_CAN_SKIP_UNUSED_BLOCKS:
                case SYS_CAN_SKIP_UNALLOCATED_SPACE:
                case SYS_CAN_LIVE_CHAT:
                case SYS_CAN_USE_AUTO_UPDATE:
                case DASH_CAN_USE_GLOBAL_SEARCH:
                case DASH_CAN_MASS_RUN:
                case DASH_CAN_MASS_STOP:
                case DASH_CAN_USE_CALENDARS:
                case TENANT_CAN_CREATE:
                case TENANT_CAN_CLONE:
                case TENANT_CAN_EDIT:
                case TENANT_CAN_DELETE:
                case TENANT_CAN_ENABLE:
                case RECOVERY_CAN_FLR:
                case RECOVERY_CAN_OLR:
                case RECOVERY_CAN_VIRTUAL_MOUNT:
                case RECOVERY_CAN_EXPORT_BACKUP:
                case OFFICE365_RECOVERY_CAN_OLR:
                case INVENTORY_CAN_CREATE_AWS:
                case INVENTORY_CAN_CREATE_WASABI:
                case INVENTORY_CAN_CREATE_VMWARE:
                case INVENTORY_CAN_CREATE_HYPER_V:
                case INVENTORY_CAN_CREATE_PHYSICAL:
                case INVENTORY_CAN_CREATE_NUTANIX:
                case INVENTORY_CAN_CREATE_OFFICE365:
                case INVENTORY_CAN_CREATE_ORACLE_DATABASE:
                case INVENTORY_CAN_CREATE_HPE3PAR:
                case INVENTORY_CAN_CREATE_HPE_NIMBLE:
                case INVENTORY_CAN_CREATE_HPE_ALLETRA_9000:
                case INVENTORY_CAN_CREATE_HPE_ALLETRA_5000_6000:
                case INVENTORY_CAN_CREATE_HPE_PRIMERA:
                case INVENTORY_CAN_CREATE_VCLOUD:
                case INVENTORY_CAN_CREATE_AZURE:
                case INVENTORY_CAN_CREATE_NAS:
                case INVENTORY_CAN_CREATE_BACKBLAZE:
                case INVENTORY_CAN_CREATE_S3_COMPATIBLE:
                case CONFIGURATION_CAN_CREATE_TAPE:
                case AUTH_GUEST_CAN_CREATE:
                case AUTH_ALLOW_AD_INTEGRATION:
                case AUTH_ALLOW_USERS_ROLES:
                case AUTH_ALLOW_ADVANCED_USERS_ROLES:
                case SELF_BACKUP_CAN_START:
                case TWO_FACTOR_CAN_ENABLE:
                case EXTERNAL_DATABASE_CAN_USE:
                case SELF_BACKUP_CAN_STOP:
                case DIRECT_CONNECT_CAN_USE:
                case ALLOW_REMOTE_TENANT:
                case ALLOW_ADD_MSP:
                case JOB_CAN_MERGE:
                case JOB_USE_PRIORITY:
                    // Boolean.valueOf yields true only for a case-insensitive "true", so "yes" or
                    // "1" becomes false; null stays null, meaning not set.
                    properties.put(property, value == null ? null : Boolean.valueOf(value));
                    break;
                case JOB_USE_RANSOMWARE_PROOF_LOCAL_REPOSITORY:
                    //for BASIC:   <false|true> -> <that value>; <null> -> false
                    //for other:   <false|true> -> <that value>; <null> -> true
                    properties.put(property, value == null && licenseType != LicensingConstants.TYPE.BASIC ||  Boolean.parseBoolean(value));
                    break;
                case JOB_CAN_CREATE_REPLICATION:
                    //<any> -> <that value>; <null> -> true
                    properties.put(property, value == null || Boolean.parseBoolean(value));
                    break;
                case JOB_CAN_CREATE_REAL_TIME_REPLICATION:
                    //<any> -> <that value>; <null> -> true
                    properties.put(property, value == null || Boolean.parseBoolean(value));
                    break;
                case JOB_USE_BANDWIDTH_THROTTLING:
                    //for BASIC:   <true|false> -> false; <null> -> false
                    //for other:   <any> -> true; <null> -> true
                    properties.put(property, licenseType != LicensingConstants.TYPE.BASIC);
                    break;
                case JOB_MAX_SOURCE_COUNT:
                case JOB_MAX_RP_COUNT:
                case SYS_MAX_TRANSPORTER_COUNT:
                case SYS_MAX_REPO_COUNT:
                case SYS_MAX_TENANT_COUNT:
                case VM_COUNT:
                case SOCKET_COUNT:
                case PROTECTED_VM_COUNT:
                case EC2_INSTANCE_COUNT:
                case PHYSICAL_SERVER_COUNT:
                case PHYSICAL_WORKSTATION_COUNT:
                case ORACLE_DATABASE_COUNT:
                case EXPIRATION_DAYS:
                case CHILD_TENANT_EXPIRATION_DAYS:
                case MAINTENANCE_DAYS:
                case SELF_BACKUP_RESTORE_LIMIT:
                case OFFICE365_USER_COUNT:
                case GRACE_PERIOD_DAYS:
                case VM_COUNT_FOR_RTR:
                case SOCKET_COUNT_FOR_RTR:
                case PROTECTED_VM_COUNT_FOR_RTR:
                    // A non-numeric value throws NumberFormatException out of this method, so
                    // these properties must hold integer strings or be absent.
                    properties.put(property, value == null ? null : Integer.valueOf(value));
                    break;
                case VM_COUNT_FOR_MONITORING:
                case SOCKET_COUNT_FOR_MONITORING: {
                    // Monitoring counts copy the plain counts when monitoring creation resolves to
                    // true and the raw license map holds neither monitoring key. Example:
                    // MONITORING_CAN_CREATE "true", VM_COUNT "50" and no monitoring keys give
                    // VM_COUNT_FOR_MONITORING 50. The containsKey checks look at the license's own
                    // keys, not at type defaults.
                    final String canCreateMon = LicensingUtils.resolveValue(licenseType, PROPERTY.MONITORING_CAN_CREATE, license.getProperties());
                    if (canCreateMon != null && Boolean.valueOf(canCreateMon) && !license.getProperties().containsKey(PROPERTY.VM_COUNT_FOR_MONITORING.toString()) && !license.getProperties().containsKey(PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString())) {
                        String monValue = null;
                        if (PROPERTY.VM_COUNT_FOR_MONITORING.equals(property)) {
                            monValue = LicensingUtils.resolveValue(licenseType, PROPERTY.VM_COUNT, license.getProperties());
                        } else {
                            monValue = LicensingUtils.resolveValue(licenseType, PROPERTY.SOCKET_COUNT, license.getProperties());
                        }
                        properties.put(property, monValue == null ? null : Integer.valueOf(monValue));
                    } else {
                        properties.put(property, value == null ? null : Integer.valueOf(value));
                    }
                }
                break;
                case TOTAL_NAS_SIZE: {
                    // Unlike the Integer cases, an unparseable size does not throw: "abc" stores
                    // 0L, while null stores null.
                    long size = 0L;
                    try {
                        size = Long.parseLong(value);
                    } catch (NumberFormatException ignored) {
                    }
                    properties.put(property, value == null ? null : Long.valueOf(size));
                }
                break;
                case MAINTENANCE_END_DATE:
                    properties.put(property, value == null ? null : Long.valueOf(value));
                    break;
                case MAINTENANCE_MODE:
                    // Enum.valueOf requires the resolved value to exactly match a MAINTENANCE_MODE
                    // constant name; a null value throws as well.
                    properties.put(property, MAINTENANCE_MODE.valueOf(value));
                    break;
                case EXPIRATION_DATE:
                case CHILD_TENANT_EXPIRATION_DATE:
                    properties.put(property, value == null ? null : Long.valueOf(value));
                    break;
                case TARGET_LIMIT_MODE:
                    // Defaulting to VM guarantees the limitMode.equals call after the loop never
                    // sees null.
                    properties.put(property, value == null ? LIMIT_MODE.VM : Enum.valueOf(LIMIT_MODE.class, value));
                    break;
                case ACTIVITY_CAN_START:
                case ACTIVITY_CAN_STOP:
                case ACTIVITY_CAN_REMOVE:
                    properties.put(property, value == null ? null : Boolean.parseBoolean(value));
                    break;
                case FREE_USAGE_PERIOD_DAYS:
                    properties.put(property, value == null ? null : Integer.parseInt(value));
                    break;
               case FREE_USAGE_PERIOD_DATE:
                   // The license's own value is ignored and a fixed local date-time is stored
                   // instead. Because it is converted with the host's default zone, the stored
                   // epoch milliseconds differ between hosts in different time zones.
                   Long freeUsageExpirationInMilli = LocalDateTime.parse("2025-01-01T00:00:00")
                       .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli();
                    properties.put(property, freeUsageExpirationInMilli);
                    break;

                default: {
                    // Properties reaching this branch are only logged and get no map entry.
                    alerter.l7warn("services.licensing.unknown.license.property",property);
                }
            }
        }

        // For per-version maintenance, the end date and days read from the license are replaced
        // with values computed from the product version. A null half of the result stores null for
        // that property.
        final MAINTENANCE_MODE maintenanceMode = (MAINTENANCE_MODE) properties.get(PROPERTY.MAINTENANCE_MODE);
        if (MAINTENANCE_MODE.PER_VERSION.equals(maintenanceMode)) {
            alerter.l7info("services.licensing.embedded.product.version.released.dates", LicensingUtils.prettyVersionReleasedDateMap());
            final Pair<String, String> result = LicensingUtils.calculateMaintenanceEndDateAndDays(license.getProductVersion());
            properties.put(PROPERTY.MAINTENANCE_END_DATE, result.getOne() == null ? null : Long.valueOf(result.getOne()));
            properties.put(PROPERTY.MAINTENANCE_DAYS,  result.getTwo() == null ? null : Integer.valueOf(result.getTwo()));
        }

        final LIMIT_MODE limitMode = (LIMIT_MODE) properties.get(PROPERTY.TARGET_LIMIT_MODE);
        // The casts below rely on the types the loop stored: Integer for counts and Long for the
        // NAS size.
        if(limitMode.equals(LIMIT_MODE.VM)){
            // Zero out the other counts when the license sets no limits at all
            Integer vmCount = (Integer) properties.get(PROPERTY.VM_COUNT);
            Integer ec2InstanceCount = (Integer) properties.get(PROPERTY.EC2_INSTANCE_COUNT);
            Integer physicalServerCount = (Integer) properties.get(PROPERTY.PHYSICAL_SERVER_COUNT);
            Integer physicalWorkstationCount = (Integer) properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT);
            Integer oracleDatabaseCount = (Integer) properties.get(PROPERTY.ORACLE_DATABASE_COUNT);
            Long maxNasSize = (Long) properties.get(PROPERTY.TOTAL_NAS_SIZE);
            // Zeroing happens only when all six limits are null. Example: VM_COUNT 10 with
            // everything else null zeroes nothing here, but the socket counts below are still set
            // to 0.
            if (vmCount == null && ec2InstanceCount == null && physicalServerCount == null
               && physicalWorkstationCount == null && oracleDatabaseCount == null && maxNasSize == null) {
                properties.put(PROPERTY.EC2_INSTANCE_COUNT, 0);
                properties.put(PROPERTY.PHYSICAL_SERVER_COUNT, 0);
                properties.put(PROPERTY.PHYSICAL_WORKSTATION_COUNT, 0);
                properties.put(PROPERTY.ORACLE_DATABASE_COUNT, 0);
                properties.put(PROPERTY.TOTAL_NAS_SIZE, 0L);
            }
            // Without a VM count, the free-usage date set in the loop is cleared to null, even
            // though the zeroing above may have supplied other counts.
            if (vmCount == null) {
                properties.put(PROPERTY.FREE_USAGE_PERIOD_DATE, null);
            }
            // socket limits do not apply in VM limit mode
            properties.put(PROPERTY.SOCKET_COUNT, 0);
            properties.put(PROPERTY.SOCKET_COUNT_FOR_RTR, 0);
            properties.put(PROPERTY.SOCKET_COUNT_FOR_MONITORING, 0);
        }

        // Only an explicit TRUE is flipped; null stays null.
        if (licenseType == TYPE.PRO) {
            // two-factor authentication is not available for PRO licenses
            Boolean canDo = (Boolean) properties.get(PROPERTY.TWO_FACTOR_CAN_ENABLE);
            if (Boolean.TRUE.equals(canDo)) {
                properties.put(PROPERTY.TWO_FACTOR_CAN_ENABLE, Boolean.FALSE) ;
            }
        }
    }

    /**
     * Constructor injection; the qualifier selects the licensing alerter bean used for every log
     * call in this class.
     */
    public LoadStateOperation(@Qualifier("AlerterLicensing") Alerter alerter) {
        this.alerter = alerter;
    }
}
