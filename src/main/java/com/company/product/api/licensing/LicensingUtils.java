/*
 * Static, stateless helpers that give raw license values their meaning: enum names from the
 * license text, property values with their defaults, and the test for a workload-only license.
 * They also convert workstation counts and file share sizes into workloads, and check the
 * maintenance end against the running build's release date from VersionService. Methods tolerate
 * null wherever a parameter is marked @N.
 */
package com.company.product.api.licensing;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.MAINTENANCE_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.PURPOSE;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingConstants.VENDOR;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Reads license values: type, purpose and vendor names, property values, workload conversions and
 * the maintenance end checks.
 */
public final class LicensingUtils {

    private LicensingUtils() {
    }

    /**
     * The license type by name; an unknown or missing name is {@link TYPE#DEFAULT}.
     */
    public static TYPE resolveType(@N String rawType, @N Map<String, String> properties) {
        return resolveEnum(TYPE.class, rawType, TYPE.DEFAULT);
    }

    public static TYPE resolveType(@N ProductLicense license) {
        // Unlike the raw overload, which never returns null, a null license gives null, so callers
        // must handle both outcomes.
        return license == null ? null : resolveType(license.getRawType(), license.getProperties());
    }

    public static PURPOSE resolvePurpose(@N String rawPurpose) {
        // A blank or unknown purpose counts as COMMERCIAL.
        return resolveEnum(PURPOSE.class, rawPurpose, PURPOSE.COMMERCIAL);
    }

    public static VENDOR resolveVendor(@N String rawVendor) {
        // A blank or unknown vendor counts as DIRECT.
        return resolveEnum(VENDOR.class, rawVendor, VENDOR.DIRECT);
    }

    private static <E extends Enum<E>> E resolveEnum(Class<E> type, @N String name, E defaultValue) {
        // Null, empty and whitespace-only names all take the default without trying a lookup.
        if (name == null || name.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Trimmed and upper-cased first, so " trial " matches TRIAL.
            return Enum.valueOf(type, name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * The value the license gives for a property. The maintenance mode is the one property that has
     * a value when the license leaves it out: {@link MAINTENANCE_MODE#PER_LICENSE}.
     */
    public static String resolveValue(TYPE type, PROPERTY property, @N Map<String, String> properties) {
        // Keys are PROPERTY constant names, the form fromProperties leaves after stripping the
        // property. prefix.
        String value = properties == null ? null : properties.get(property.name());
        // Example: a license with no MAINTENANCE_MODE entry yields "PER_LICENSE", while a missing
        // VM_COUNT yields null.
        if (value == null && property == PROPERTY.MAINTENANCE_MODE) {
            return MAINTENANCE_MODE.PER_LICENSE.name();
        }
        return value;
    }

    public static <T> T getProperty(Map<PROPERTY, Object> properties, PROPERTY property, T defaultValue) {
        Object value = properties == null ? null : properties.get(property);
        // A missing map and a missing key both give defaultValue. A stored value is cast unchecked
        // to T, so a mismatched type surfaces as ClassCastException where the caller uses it.
        return value == null ? defaultValue : (T) value;
    }

    /**
     * A workload license counts every kind of workload against the VM limit: the limit mode is VM,
     * the VM count is set and no per-kind count is.
     */
    public static boolean isWorkloadLicense(LIMIT_MODE limitMode, @N Integer vmLimit, @N Integer ec2InstanceLimit,
                                            @N Integer physicalServerLimit, @N Integer physicalWorkstationLimit,
                                            @N Integer oracleDatabaseLimit, @N Long nasSizeLimit) {
        // Example: mode VM with vmLimit 50 and every other limit null is a workload license.
        // Adding an ec2InstanceLimit of 5, or leaving the limit mode null, makes it not one.
        return LIMIT_MODE.VM.equals(limitMode) && vmLimit != null && ec2InstanceLimit == null && physicalServerLimit == null
               && physicalWorkstationLimit == null && oracleDatabaseLimit == null && nasSizeLimit == null;
    }

    public static boolean isWorkloadLicense(@N Map<PROPERTY, Object> properties) {
        if (properties == null) {
            return false;
        }
        // The map must hold values of exactly these types under these keys, or the casts throw
        // ClassCastException.
        return isWorkloadLicense((LIMIT_MODE) properties.get(PROPERTY.TARGET_LIMIT_MODE),
                (Integer) properties.get(PROPERTY.VM_COUNT),
                (Integer) properties.get(PROPERTY.EC2_INSTANCE_COUNT),
                (Integer) properties.get(PROPERTY.PHYSICAL_SERVER_COUNT),
                (Integer) properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT),
                (Integer) properties.get(PROPERTY.ORACLE_DATABASE_COUNT),
                (Long) properties.get(PROPERTY.TOTAL_NAS_SIZE));
    }

    /**
     * The same test on the raw properties of a license file; a missing limit mode means VM.
     */
    public static boolean isWorkloadLicense2(@N Map<String, String> properties) {
        if (properties == null) {
            return false;
        }
        String mode = properties.get(PROPERTY.TARGET_LIMIT_MODE.name());
        // Unlike the typed overload, where a null mode fails the test, a missing TARGET_LIMIT_MODE
        // passes here. Counts are checked only for being present, not for what their text says.
        return (mode == null || LIMIT_MODE.VM.name().equals(mode))
               && properties.get(PROPERTY.VM_COUNT.name()) != null
               && properties.get(PROPERTY.EC2_INSTANCE_COUNT.name()) == null
               && properties.get(PROPERTY.PHYSICAL_SERVER_COUNT.name()) == null
               && properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT.name()) == null
               && properties.get(PROPERTY.ORACLE_DATABASE_COUNT.name()) == null
               && properties.get(PROPERTY.TOTAL_NAS_SIZE.name()) == null;
    }

    /**
     * Workloads for a number of physical workstations, rounded up. Null counts as none.
     */
    public static int convertPhysicalWorkstationsToWorkloads(@N Integer workstations) {
        // Zero and negative counts also give 0.
        if (workstations == null || workstations <= 0) {
            return 0;
        }
        int per = LicensingConstants.PHYSICAL_WORKSTATIONS_PER_WORKLOAD;
        // Ceiling division: with per workstations per workload, per + 1 workstations give (2·per)
        // / per = 2 workloads.
        return (workstations + per - 1) / per;
    }

    /**
     * Workloads for a file share size in bytes. Used sizes are rounded up (any started unit counts),
     * allocated sizes down (only whole units are granted). Null counts as none.
     */
    public static int convertNasToWorkloads(@N Long bytes, boolean roundUp) {
        if (bytes == null || bytes <= 0) {
            return 0;
        }
        long per = LicensingConstants.NAS_BYTES_PER_WORKLOAD;
        // Example: per + 1 bytes give (2·per) / per = 2 workloads when rounding up, and 1 when
        // not; per − 1 bytes give 1 and 0.
        return (int) (roundUp ? (bytes + per - 1) / per : bytes / per);
    }

    /**
     * A maintenance end before the release of the running build means the build is not covered.
     */
    public static boolean isInvalidMed(@N Long maintenanceEndDate, @N Long releaseDate) {
        // A missing date on either side never makes the maintenance invalid, and equal dates still
        // count as covered.
        return maintenanceEndDate != null && releaseDate != null && maintenanceEndDate < releaseDate;
    }

    /**
     * Every license that has a serial is held to its maintenance end date.
     */
    public static boolean shouldEnforceMed(@N String licenseUuid) {
        // A null or empty uuid turns enforcement off.
        return licenseUuid != null && !licenseUuid.isEmpty();
    }

    /**
     * A workload license may be replaced only by another workload license, except during a trial.
     */
    public static boolean shouldEnforceWorkloadCompatibility(@N TYPE type, @N PURPOSE purpose, @N String licenseOwner) {
        // Returns false for a null or TRIAL type and true for any other type.
        return type != null && type != TYPE.TRIAL;
    }

    /**
     * Release dates known to this build: the running version only.
     */
    public static String prettyVersionReleasedDateMap() {
        ProductVersion pv = VersionService.getProductVersion();
        Long released = pv.getReleaseDate();
        // The result looks like {<short version>=<release date as yyyy-MM-dd in UTC>}, with ? in
        // place of the date when the build has no release date.
        return "{" + pv.getShortVersion() + "=" + (released == null ? "?" : new DateTime(released, DateTimeZone.UTC).toLocalDate()) + "}";
    }

    /**
     * Maintenance of a per-version license covers its own version and older ones. When the running
     * version is newer, the maintenance ended the day before this version's release (end date in
     * milliseconds, 0 days); otherwise it has no end (both null).
     */
    public static Pair<String, String> calculateMaintenanceEndDateAndDays(@N String licensedVersion) {
        ProductVersion pv = VersionService.getProductVersion();
        Long released = pv.getReleaseDate();
        // When any input is missing, no end can be computed, and the result is the same pair of
        // nulls as unlimited maintenance.
        if (licensedVersion == null || released == null || pv.getShortVersion() == null) {
            return new ImmutablePair<>(null, null);
        }
        // Compares the running short version with the licensed one; only a strictly newer running
        // version ends the maintenance, and equal versions stay covered.
        if (VersionComparator.compare(pv.getShortVersion(), licensedVersion, 2) > 0) {
            // 86400000 ms is one day: a release at midnight UTC on day D gives an end at midnight
            // of day D − 1, returned as decimal text with "0" days left.
            return new ImmutablePair<>(String.valueOf(released - 86400000L), "0");
        }
        return new ImmutablePair<>(null, null);
    }
}
