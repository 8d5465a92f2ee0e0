/*
 * Central constant holder. It has plain values such as the UTF-8 charset, the progress scale, the
 * block size, the idle timeout, the backup window, the locale and the language list, plus enums
 * for inventory kinds, setting choices and date and time patterns. Several enums pair each
 * constant with a string through a final field and getValue. Some offer static lookups that scan
 * values() and fall back to a default or to null instead of throwing. The class-literal fields tie
 * this class to both plugin factory classes at compile time.
 */
package com.company.product.constants;

import com.company.product.emulation.factory.PluginEmulatorFactory;
import com.company.product.services.plugin.core.PluginProductionFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


/**
 * Constants shared by the whole program. The ordinals of the enums that entities store
 * (HvType, CREDENTIAL_TYPE, PLATFORM, ...) are kept in the database, so constants are only
 * appended.
 */
public class CommonConstants {

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * Full progress of the high precision progress listeners (hundredths of a percent).
     */
    public static final int PROGRESS_10000 = 10000;

    /**
     * Stands for a number that is not known (yet).
     */
    public static final int NO_DATA = -1;

    /**
     * Default block size of the backups, in KiB.
     */
    public static final Integer DEFAULT_BLOCK_SIZE = 1024;

    /**
     * Seconds a modern transporter may stay idle before it is released.
     */
    public static final Integer MODERN_TRANSPORTER_IDLE_TIMEOUT = 600;

    /**
     * Window of the periodic database backup.
     */
    public static final Time DATABASE_BACKUP_TIME_START = Time.valueOf("00:00:00");
    /**
     * Time.valueOf accepts only hh:mm:ss and throws IllegalArgumentException otherwise, which
     * would fail class initialization; together with START it gives a five-hour window starting at
     * midnight.
     */
    public static final Time DATABASE_BACKUP_TIME_END = Time.valueOf("05:00:00");

    /**
     * A fixed Locale.US rather than the JVM default, so anything formatted with it does not change
     * with the host's regional settings.
     */
    public static final Locale DEFAULT_LOCALE = Locale.US;

    /**
     * Values of the userdata setting system.lang that the program has messages for.
     */
    public static final List<String> SUPPORTED_LANGUAGES = Collections.unmodifiableList(Arrays.asList("en_US"));

    /**
     * Days before expiry (largest first) at which an expiring certificate is reported.
     */
    public static final List<Long> SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS = Collections.unmodifiableList(Arrays.asList(30L, 14L, 7L, 3L, 1L));

    /**
     * Branding files deployed into the branding folder on first start. The first one tells
     * whether they are deployed.
     */
    public static final String[] INITIAL_BRANDING_FILES = {
            "tomcat/webapp/default/img/branding/logo.png",
            "tomcat/webapp/default/img/branding/background.jpg",
            "tomcat/webapp/default/img/branding/footer-logo.png",
            "tomcat/webapp/default/img/branding/tenant-logo.png",
            "tomcat/webapp/default/img/branding/favicon.png"
    };

    /**
     * Plugin factories of the production and the emulator mode.
     */
    public static final Class<?> defaultPluginFactory = PluginProductionFactory.class;
    /**
     * A class literal loads a class but does not initialize it, so reading these fields runs no
     * static code of either factory.
     */
    public static final Class<?> defaultDebugPluginFactory = PluginEmulatorFactory.class;

    /**
     * Kind of the inventory a job, backup or item belongs to.
     */
    public enum HvType {
        /**
         * Each value is the constant name in lower case, for example S3_COMPATIBLE and
         * s3_compatible.
         */
        VMWARE("vmware"), HYPERV("hyperv"), NUTANIX("nutanix"), AWS("aws"), OFFICE365("office365"), PHYSICAL("physical"),
        NAS("nas"), ORACLERMAN("oraclerman"), VCLOUD("vcloud"), NONE("none"), VMAGENT("vmagent"), AZURE("azure"),
        WASABI("wasabi"), BACKBLAZE("backblaze"), S3_COMPATIBLE("s3_compatible"), HPE3PAR("hpe3par"), HPE_NIMBLE("hpe_nimble");

        private final String value;

        HvType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The constant with the given value or name (ignoring case), or null.
         */
        public static HvType getByValue(String value) {
            // Scans every constant and tests the value, then the name, both ignoring case, so
            // "VMware", "vmware" and "VMWARE" all give VMWARE. A null or unknown string matches
            // nothing, since equalsIgnoreCase(null) is false, and the method returns null, which
            // callers have to check.
            for (HvType type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum DATABASE_TYPE {
        INTERNAL, POSTGRESQL
    }

    public enum CREDENTIAL_TYPE {
        PASSWORD, PRIVATE_KEY, MASTER_PASSWORD
    }

    public enum PLATFORM {
        WINDOWS, LINUX
    }

    public enum JOB_MESSAGE {
        STOP, DISCARD
    }

    public enum CONFIRM_REASON {
        REUSE_TRANSPORTER, REUSE_PHYSICAL_AGENT, UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER
    }

    public enum REPLACEMENT_TRANSPORTER_MODE {
        NONE, AUTO, CUSTOM
    }

    public enum SMTP_CONNECTION_ENCRYPTION {
        NONE, SSL_REQUIRED, TLS_IF_AVAILABLE, TLS_REQUIRED
    }

    public enum SMTP_LOCAL_HOST_MODE {
        DEFAULT, HOSTNAME, IP_ADDRESS
    }

    public enum SMTP_TLS_VERSION {
        DEFAULT, TLS_V1_2, TLS_V1_3
    }

    public enum SNAPSHOTS_EXIST_BEHAVIOR {
        CLEAN_UP, KEEP
    }

    public enum VO_PROCESSING_TYPE {
        DEFAULT, IMMEDIATE
    }

    public enum MAP_NEW_SOURCE_ITEM_SCOPE {
        DEFAULT_LOCATION, SAME_LOCATION
    }

    public enum JOB_DEFAULT_RETENTION_APPROACH {
        LEGACY_RETENTION, SCHEDULE_RETENTION
    }

    public enum TARGET_TAPE_STORAGE {
        TAPE_LIBRARY, TAPE_STANDALONE_DRIVE
    }

    public enum StorageSnapshotDeviceType {
        /**
         * Uses the same constant names as the last two HvType constants, so valueOf(other.name())
         * converts between the two enums in either direction.
         */
        HPE3PAR, HPE_NIMBLE
    }

    /**
     * Short versions from which an update keeps the schedule based retention.
     */
    public enum PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH {
        /**
         * getValue returns the major.minor string "10.8", which has no build part.
         */
        V_10_8("10.8");

        private final String value;

        PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Antivirus products the scan servers can run, by the name the agent reports.
     */
    public enum ANTIVIRUS_TYPE {
        /**
         * The two DEFAULT constants carry no reported name, so the prefix loop in the lookup
         * always skips them.
         */
        DEFAULT_WINDOWS(null), DEFAULT_LINUX(null), WINDOWS_DEFENDER("Windows Defender"), ESET("ESET"),
        KASPERSKY("Kaspersky"), SOPHOS_ENDPOINT("Sophos Endpoint"), SOPHOS_PROTECTION("Sophos Protection"), CLAM_AV("Clam AV");

        private final String antivirusName;

        ANTIVIRUS_TYPE(String antivirusName) {
            this.antivirusName = antivirusName;
        }

        /**
         * The constant whose name (or constant name) the reported name starts with, ignoring case.
         * Any other name on Windows falls to DEFAULT_WINDOWS.
         */
        public static ANTIVIRUS_TYPE getAntivirusTypeByAntivirusName(String name) {
            // A null name skips all matching and returns DEFAULT_WINDOWS.
            if (name != null) {
                // Trims and lower-cases with Locale.ROOT so the case folding does not depend on
                // the JVM's default locale; for example "  ESET Security " becomes "eset
                // security".
                String normalized = name.trim().toLowerCase(Locale.ROOT);
                for (ANTIVIRUS_TYPE type : values()) {
                    // The first match in declaration order wins. "eset security" starts with
                    // "eset" and gives ESET, and "windows_defender" equals the lower-cased
                    // constant name and gives WINDOWS_DEFENDER. Because of this, a constant whose
                    // name is a prefix of a later constant's name would catch that later
                    // constant's reports, so more specific names must come first.
                    if (type.antivirusName != null && (normalized.startsWith(type.antivirusName.toLowerCase(Locale.ROOT))
                            || normalized.equals(type.name().toLowerCase(Locale.ROOT)))) {
                        return type;
                    }
                }
                // DEFAULT_LINUX has no reported name, so the only way to reach it is the exact
                // text default_linux in any case. default_windows needs no test of its own because
                // the fallback already returns it.
                if (normalized.equals(DEFAULT_LINUX.name().toLowerCase(Locale.ROOT))) {
                    return DEFAULT_LINUX;
                }
            }
            return DEFAULT_WINDOWS;
        }
    }

    // Formats of the localisation settings (system.clock.format, system.short.date.format, ...)

    public enum CLOCK_FORMAT {
        /**
         * The SHORT_TIME_FORMAT and LONG_TIME_FORMAT lookups use this value to choose between
         * their 12-hour and 24-hour patterns.
         */
        HOURS_12, HOURS_24
    }

    public enum FIRST_DAY_OF_WEEK {
        MONDAY, SUNDAY, SATURDAY
    }

    public enum DECIMAL_SYMBOL {
        /**
         * getValue gives the separator itself as a one-character string.
         */
        DOT("."), COMMA(",");

        private final String value;

        DECIMAL_SYMBOL(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SHORT_DATE_FORMAT {
        /**
         * The values are date patterns in which MM means month and dd means day of month; a
         * lower-case mm would mean minutes.
         */
        DATESHORT1("MM/dd/yyyy"), DATESHORT2("dd/MM/yyyy"), DATESHORT3("yyyy-MM-dd"), DATESHORT4("dd.MM.yyyy");

        private final String value;

        SHORT_DATE_FORMAT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The short date formats without the year.
     */
    public enum SHORT_DATE_NY_FORMAT {
        /**
         * Each year-free pattern is paired with the full format it is shortened from; for example
         * DATESHORTNY3 uses MM-dd from yyyy-MM-dd.
         */
        DATESHORTNY1("MM/dd", SHORT_DATE_FORMAT.DATESHORT1), DATESHORTNY2("dd/MM", SHORT_DATE_FORMAT.DATESHORT2),
        DATESHORTNY3("MM-dd", SHORT_DATE_FORMAT.DATESHORT3), DATESHORTNY4("dd.MM", SHORT_DATE_FORMAT.DATESHORT4);

        private final String value;
        private final SHORT_DATE_FORMAT shortDateFormat;

        SHORT_DATE_NY_FORMAT(String value, SHORT_DATE_FORMAT shortDateFormat) {
            this.value = value;
            this.shortDateFormat = shortDateFormat;
        }

        public String getValue() {
            return value;
        }

        public static SHORT_DATE_NY_FORMAT getByShortDateFormat(SHORT_DATE_FORMAT format) {
            // Matches by identity on the paired format, so DATESHORT4 gives DATESHORTNY4 (dd.MM).
            // Every SHORT_DATE_FORMAT has a partner now, so the DATESHORTNY1 fallback is reached
            // for null, or for a format added without a partner.
            for (SHORT_DATE_NY_FORMAT nyFormat : values()) {
                if (nyFormat.shortDateFormat == format) {
                    return nyFormat;
                }
            }
            return DATESHORTNY1;
        }
    }

    public enum LONG_DATE_FORMAT {
        DATELONG1("MMMM d, yyyy"), DATELONG2("d MMMM yyyy"), DATELONG3("MMM d, yyyy"), DATELONG4("d MMM yyyy");

        private final String value;

        LONG_DATE_FORMAT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The long date formats without the year.
     */
    public enum LONG_DATE_NY_FORMAT {
        DATELONGNY1("MMMM d", LONG_DATE_FORMAT.DATELONG1), DATELONGNY2("d MMMM", LONG_DATE_FORMAT.DATELONG2),
        DATELONGNY3("MMM d", LONG_DATE_FORMAT.DATELONG3), DATELONGNY4("d MMM", LONG_DATE_FORMAT.DATELONG4);

        private final String value;
        private final LONG_DATE_FORMAT longDateFormat;

        LONG_DATE_NY_FORMAT(String value, LONG_DATE_FORMAT longDateFormat) {
            this.value = value;
            this.longDateFormat = longDateFormat;
        }

        public String getValue() {
            return value;
        }

        public static LONG_DATE_NY_FORMAT getByLongDateFormat(LONG_DATE_FORMAT format) {
            // Works the same way for long dates: DATELONG2 gives DATELONGNY2 (d MMMM), and null or
            // a format without a partner gives DATELONGNY1.
            for (LONG_DATE_NY_FORMAT nyFormat : values()) {
                if (nyFormat.longDateFormat == format) {
                    return nyFormat;
                }
            }
            return DATELONGNY1;
        }
    }

    public enum SHORT_TIME_FORMAT {
        /**
         * h is the 1 to 12 hour and a the AM/PM marker, while HH is the 0 to 23 hour.
         */
        TIMESHORT12("h:mm a", CLOCK_FORMAT.HOURS_12), TIMESHORT24("HH:mm", CLOCK_FORMAT.HOURS_24);

        private final String value;
        private final CLOCK_FORMAT clockFormat;

        SHORT_TIME_FORMAT(String value, CLOCK_FORMAT clockFormat) {
            this.value = value;
            this.clockFormat = clockFormat;
        }

        public String getValue() {
            return value;
        }

        public static SHORT_TIME_FORMAT getByClockFormat(CLOCK_FORMAT clockFormat) {
            // Only HOURS_12 picks TIMESHORT12; HOURS_24 and null both give TIMESHORT24.
            return clockFormat == CLOCK_FORMAT.HOURS_12 ? TIMESHORT12 : TIMESHORT24;
        }
    }

    public enum LONG_TIME_FORMAT {
        TIMELONG12("h:mm:ss a", CLOCK_FORMAT.HOURS_12), TIMELONG24("HH:mm:ss", CLOCK_FORMAT.HOURS_24);

        private final String value;
        private final CLOCK_FORMAT clockFormat;

        LONG_TIME_FORMAT(String value, CLOCK_FORMAT clockFormat) {
            this.value = value;
            this.clockFormat = clockFormat;
        }

        public String getValue() {
            return value;
        }

        public static LONG_TIME_FORMAT getByClockFormat(CLOCK_FORMAT clockFormat) {
            // Same rule as the short form: null falls back to TIMELONG24.
            return clockFormat == CLOCK_FORMAT.HOURS_12 ? TIMELONG12 : TIMELONG24;
        }
    }

    /**
     * Date patterns used in messages; toString gives the pattern.
     */
    public enum DATE_FORMAT {
        /**
         * toString is overridden, so string concatenation and String.valueOf produce the pattern
         * MMM d, yyyy, while name() and valueOf still use FORMAT7.
         */
        FORMAT7("MMM d, yyyy");

        private final String value;

        DATE_FORMAT(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
