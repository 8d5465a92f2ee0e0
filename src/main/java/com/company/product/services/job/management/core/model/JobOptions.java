/*
 * Persists the settings of one job as a single row. Most settings are nullable columns typed by
 * the nested enums; transporter hosts and the pool are eager references; transporter mappings,
 * network mappings and re-IP rules are ordered lists. Lombok supplies chained getters and setters.
 * The only hand-written methods are a defaulting getter for the full-backup day of month and
 * hasEditChanges. hasEditChanges looks only at the differential tracking mode and the six
 * retention counts.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;

/**
 * Options of a job. The *Current fields hold the values that the last run applied; a run copies the
 * edited values into them once every source object took them, and hasEditChanges compares the two.
 */
@Entity
@Table(name = "JobOptions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class JobOptions {

    public enum NETWORK_ACCELERATION_MODE {
        NONE, AUTO
    }

    public enum ENCRYPTION_MODE {
        NONE, NORMAL
    }

    public enum THIN_DISK_MODE {
        AUTO, FORCE_THIN
    }

    /**
     * EBS_VOLUME_MODE and TEMPORARY_VOLUME_TYPE list the same constants but are separate types. A
     * value of one cannot be assigned to the other without converting it by name or ordinal.
     */
    public enum EBS_VOLUME_MODE {
        SOURCE, GP2, GP3, IO1, IO2, ST1, SC1, STANDARD
    }

    public enum TEMPORARY_VOLUME_TYPE {
        SOURCE, GP2, GP3, IO1, IO2, ST1, SC1, STANDARD
    }

    public enum DIFFERENTIAL_TRACKING_MODE {
        NONE, HYPERVISOR, PROPRIETARY, DOUBLE_CHECK
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_MODE {
        NONE, RESET_HYPERVISOR, PROPRIETARY
    }

    public enum DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR {
        NONE, IMMEDIATE, NEXT_RETRY, LAST_RETRY
    }

    public enum SCRIPT_EXECUTION_MODE {
        NEVER, ALWAYS, ON_SUCCESS, ON_FAILURE
    }

    public enum SCRIPT_BEHAVIOR {
        PROCEED, FAIL
    }

    public enum SCRIPT_ERROR_MODE {
        FAIL, CONTINUE
    }

    public enum APP_AWARE_MODE {
        NONE, VSS_IGNORE_ERRORS, VSS_FAIL_ON_ERRORS
    }

    public enum APP_AWARE_AGENT_MODE {
        DISABLED, ENABLED
    }

    public enum USE_INSTALLED_VM_AGENTS {
        DISABLED, ENABLED
    }

    public enum TRANSPORTER_TYPE {
        AUTO, ALL, CUSTOM
    }

    public enum TRANSPORTER_MODE {
        SAN, HOT_ADD, LAN
    }

    public enum RECOVERY_TYPE {
        SYNTHETIC, PRODUCTION, ORIGINAL
    }

    public enum LOG_TRUNCATION_MODE {
        NEVER, ALWAYS, JOB_SUCCESS
    }

    public enum VM_VERIFICATION_TYPE {
        NONE, SCREENSHOT_VERIFICATION, BOOT_VERIFICATION
    }

    public enum RUN_SETTINGS_TYPE {
        ALWAYS, EVERY_JOB_RUNS, EVERY, EVERY2ND, FIRST, SECOND, THIRD, FOURTH, LAST, DAY
    }

    public enum FULL_BACKUP_MODE {
        SYNTHETIC, ACTIVE
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE, HOUR
    }

    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION, NEW_LOCATION
    }

    public enum TAPE_APPENDING {
        CONTINUE, ALWAYS_START_WITH_NEW_TAPE, START_FULL_BACKUP_WITH_NEW_TAPE
    }

    public enum NETWORK_MAPPING_MODE {
        NEVER, ALWAYS
    }

    public enum RE_IP_MODE {
        NEVER, ALWAYS
    }

    public enum SAVEPOINT_RETENTION_MODE {
        EXACT, FOREVER, RULESET
    }

    public enum NAMING_TYPE {
        ASIS, APPEND_AFTER, CUSTOM
    }

    public enum LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM {
        GB, TB
    }

    public enum SKIP_SWAP_FILES_PARTITIONS {
        DISABLED, ENABLED
    }

    public enum SKIP_UNUSED_BLOCKS {
        DISABLED, ENABLED
    }

    public enum FREE_SPACE_TYPE {
        PERCENT, MB, GB
    }

    public enum BACKUP_FROM_STORAGE_SNAPSHOT_MODE {
        NONE, IGNORE_ERRORS, FAIL_ON_ERRORS
    }

    public enum SCAN_TYPE {
        QUICK, FULL
    }

    public enum SCAN_MALWARE_DETECTION {
        CONTINUE, FAIL
    }

    /**
     * Null on an unsaved instance; the database assigns it on insert through an identity column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "NetworkAccelerationMode", nullable = true)
    private NETWORK_ACCELERATION_MODE networkAccelerationMode;

    @Basic
    @Column(name = "EncryptionMode", nullable = true)
    private ENCRYPTION_MODE encryptionMode;

    @Basic
    @Column(name = "ThinDiskMode", nullable = true)
    private THIN_DISK_MODE thinDiskMode;

    @Basic
    @Column(name = "EbsVolumeMode", nullable = true)
    private EBS_VOLUME_MODE ebsVolumeMode;

    @Basic
    @Column(name = "TemporaryVolumeType", nullable = true)
    private TEMPORARY_VOLUME_TYPE temporaryVolumeType;

    @Basic
    @Column(name = "DifferentialTrackingMode", nullable = true)
    private DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;

    /**
     * Paired with differentialTrackingMode; hasEditChanges reports a pending edit while the two
     * differ, and two nulls count as equal.
     */
    @Basic
    @Column(name = "DifferentialTrackingModeCurrent", nullable = true)
    private DIFFERENTIAL_TRACKING_MODE differentialTrackingModeCurrent;

    @Basic
    @Column(name = "DifferentialTrackingFallbackMode", nullable = true)
    private DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackBehavior", nullable = true)
    private DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;

    /**
     * The pre and post script settings form parallel sets of mode, path, behavior and error mode.
     * This class does not tie a path to its mode or check one against the other.
     */
    @Basic
    @Column(name = "PreScriptExecutionMode", nullable = true)
    private SCRIPT_EXECUTION_MODE preScriptExecutionMode;

    @Basic
    @Column(name = "PostScriptExecutionMode", nullable = true)
    private SCRIPT_EXECUTION_MODE postScriptExecutionMode;

    @Basic
    @Column(name = "PreScriptExecutionPath", nullable = true)
    private String preScriptExecutionPath;

    @Basic
    @Column(name = "PostScriptExecutionPath", nullable = true)
    private String postScriptExecutionPath;

    @Basic
    @Column(name = "PreScriptBehavior", nullable = true)
    private SCRIPT_BEHAVIOR preScriptBehavior;

    @Basic
    @Column(name = "PostScriptBehavior", nullable = true)
    private SCRIPT_BEHAVIOR postScriptBehavior;

    @Basic
    @Column(name = "PreScriptErrorMode", nullable = true)
    private SCRIPT_ERROR_MODE preScriptErrorMode;

    @Basic
    @Column(name = "PostScriptErrorMode", nullable = true)
    private SCRIPT_ERROR_MODE postScriptErrorMode;

    @Basic
    @Column(name = "ApplicationAwareMode", nullable = true)
    private APP_AWARE_MODE applicationAwareMode;

    @Basic
    @Column(name = "ApplicationAwareAgentMode", nullable = true)
    private APP_AWARE_AGENT_MODE applicationAwareAgentMode;

    @Basic
    @Column(name = "UseInstalledVmAgents", nullable = true)
    private USE_INSTALLED_VM_AGENTS useInstalledVmAgents;

    @Basic
    @Column(name = "TransporterType", nullable = true)
    private TRANSPORTER_TYPE transporterType;

    @Basic
    @Column(name = "TransporterMode", nullable = true)
    private TRANSPORTER_MODE transporterMode;

    @Basic
    @Column(name = "ReplacementTransporterMode", nullable = true)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    /**
     * Every transporter host and the pool are fetched eagerly, so loading the options also loads
     * each one that is set; any of them may be null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceTransporterHostId", nullable = true)
    private TransporterHost sourceTransporterHost;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TargetTransporterHostId", nullable = true)
    private TransporterHost targetTransporterHost;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TransporterPoolId", nullable = true)
    private TransporterPool transporterPool;

    @Basic
    @Column(name = "SourceReplacementTransporterMode", nullable = true)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode;

    @Basic
    @Column(name = "TargetReplacementTransporterMode", nullable = true)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SourceReplacementTransporterHostId", nullable = true)
    private TransporterHost sourceReplacementTransporterHost;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TargetReplacementTransporterHostId", nullable = true)
    private TransporterHost targetReplacementTransporterHost;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ProxyTransporterHostId", nullable = true)
    private TransporterHost proxyTransporterHost;

    /**
     * Owned by the options: it cascades all operations, and a mapping removed from the list has
     * its row deleted. The clause orders rows by the id column on load. Change the contents of
     * this list instead of assigning a new one, because Hibernate fails at flush when a collection
     * with orphan removal is replaced.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "JobOptionsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<TransporterMapping> transporterMapping = new ArrayList<>();

    @Basic
    @Column(name = "PowerVmsOn", nullable = true)
    private Boolean powerVmsOn;

    @Basic
    @Column(name = "GenerateMac", nullable = true)
    private Boolean generateMac;

    @Basic
    @Column(name = "RecoveryType", nullable = true)
    private RECOVERY_TYPE recoveryType;

    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = true)
    private Boolean powerSourceVmsOff;

    @Basic
    @Column(name = "SendReports", nullable = true)
    private Boolean sendReports;

    /**
     * All recipients share one string column, which is capped at 4000 characters by its declared
     * length.
     */
    @Basic
    @Column(name = "RecipientList", nullable = true, length = 4000)
    private String recipientList;

    @Basic
    @Column(name = "ExchangeLogTruncationMode", nullable = true)
    private LOG_TRUNCATION_MODE exchangeLogTruncationMode;

    @Basic
    @Column(name = "SqlLogTruncationMode", nullable = true)
    private LOG_TRUNCATION_MODE sqlLogTruncationMode;

    /**
     * Primitive booleans, so a new instance starts with false even though the column is declared
     * nullable.
     */
    @Basic
    @Column(name = "ArchivedLogBackupMode", nullable = true)
    private boolean archivedLogBackupMode;

    @Basic
    @Column(name = "ArchivedLogTruncationMode", nullable = true)
    private boolean archivedLogTruncationMode;

    @Basic
    @Column(name = "VmVerificationType", nullable = true)
    private VM_VERIFICATION_TYPE vmVerificationType;

    @Basic
    @Column(name = "VmVerificationTargetVid", nullable = true)
    private String vmVerificationTargetVid;

    @Basic
    @Column(name = "VmVerificationStorageVid", nullable = true)
    private String vmVerificationStorageVid;

    @Basic
    @Column(name = "VmVerificationDelay", nullable = true)
    private Integer vmVerificationDelay;

    @Basic
    @Column(name = "VmVerificationLimit", nullable = true)
    private Integer vmVerificationLimit;

    @Basic
    @Column(name = "VmVerificationRto", nullable = true)
    private Integer vmVerificationRto;

    @Basic
    @Column(name = "VmVerificationDiscard", nullable = true)
    private Boolean vmVerificationDiscard;

    @Basic
    @Column(name = "FullBackupRunSettingsType", nullable = true)
    private RUN_SETTINGS_TYPE fullBackupRunSettingsType;

    /**
     * Day of week, day of month and the every-runs count are all nullable; only the day of month
     * has a defaulting getter, below.
     */
    @Basic
    @Column(name = "FullBackupDayOfWeek", nullable = true)
    private Integer fullBackupDayOfWeek;

    @Basic
    @Column(name = "FullBackupDayOfMonth", nullable = true)
    private Integer fullBackupDayOfMonth;

    @Basic
    @Column(name = "FullBackupEveryJobRuns", nullable = true)
    private Integer fullBackupEveryJobRuns;

    @Basic
    @Column(name = "FullBackupMode", nullable = true)
    private FULL_BACKUP_MODE fullBackupMode;

    @Basic
    @Column(name = "RunFullOnPreFullFailed", nullable = true)
    private Boolean runFullOnPreFullFailed;

    @Basic
    @Column(name = "RecoveryTimeObjectiveType", nullable = true)
    private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    @Basic
    @Column(name = "RecoveryTimeObjective", nullable = true)
    private Integer recoveryTimeObjective;

    @Basic
    @Column(name = "TargetLocationType", nullable = true)
    private TARGET_LOCATION_TYPE targetLocationType;

    @Basic
    @Column(name = "TapeAppending", nullable = true)
    private TAPE_APPENDING tapeAppending;

    @Basic
    @Column(name = "NetworkMappingMode", nullable = true)
    private NETWORK_MAPPING_MODE networkMappingMode;

    /**
     * Kept in its own table. The Position order column stores each element's index, so the list
     * order survives a reload. There is no initializer, so on a new instance the list is null
     * until it is set.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsNetworkMappings", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "NetworkMappingVid")
    @OrderColumn(name = "Position")
    private List<String> networkMappingVidList;

    @Basic
    @Column(name = "ReIpMode", nullable = true)
    private RE_IP_MODE reIpMode;

    /**
     * Stored like the network mappings: a separate table, with list order kept by the Position
     * column.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsReIpRules", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "ReIpRuleVid")
    @OrderColumn(name = "Position")
    private List<String> reIpRuleVidList;

    @Basic
    @Column(name = "SavepointRetentionMode", nullable = true)
    private SAVEPOINT_RETENTION_MODE savepointRetentionMode;

    /**
     * Each retention count has a *Current twin, and all six pairs feed hasEditChanges alongside
     * the tracking mode pair.
     */
    @Basic
    @Column(name = "MaxSavepointCount", nullable = true)
    private Integer maxSavepointCount;

    @Basic
    @Column(name = "MaxSavepointCountCurrent", nullable = true)
    private Integer maxSavepointCountCurrent;

    @Basic
    @Column(name = "KeepDayCount", nullable = true)
    private Integer keepDayCount;

    @Basic
    @Column(name = "KeepDayCountCurrent", nullable = true)
    private Integer keepDayCountCurrent;

    @Basic
    @Column(name = "KeepWeekCount", nullable = true)
    private Integer keepWeekCount;

    @Basic
    @Column(name = "KeepWeekCountCurrent", nullable = true)
    private Integer keepWeekCountCurrent;

    @Basic
    @Column(name = "KeepMonthCount", nullable = true)
    private Integer keepMonthCount;

    @Basic
    @Column(name = "KeepMonthCountCurrent", nullable = true)
    private Integer keepMonthCountCurrent;

    @Basic
    @Column(name = "KeepYearCount", nullable = true)
    private Integer keepYearCount;

    @Basic
    @Column(name = "KeepYearCountCurrent", nullable = true)
    private Integer keepYearCountCurrent;

    @Basic
    @Column(name = "KeepImmutableCount", nullable = true)
    private Integer keepImmutableCount;

    @Basic
    @Column(name = "KeepImmutableCountCurrent", nullable = true)
    private Integer keepImmutableCountCurrent;

    /**
     * Cascades every operation, so the retention row is saved and deleted together with the
     * options.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "RealtimeReplicationJobRetentionId", nullable = true)
    private RealtimeReplicationJobRetention realtimeReplicationJobRetention;

    @Basic
    @Column(name = "NamingType", nullable = true)
    private NAMING_TYPE namingType;

    @Basic
    @Column(name = "NameMutator", nullable = true)
    private String nameMutator;

    @Basic
    @Column(name = "JobPriority", nullable = true)
    private Integer jobPriority;

    /**
     * The enabled flag and the load value sit in separate columns, and this class does not require
     * one when the other is set; the same holds for the channel pair below.
     */
    @Basic
    @Column(name = "EnabledLimitedTransporterLoad", nullable = true)
    private Boolean enabledLimitedTransporterLoad;

    @Basic
    @Column(name = "LimitedTransporterLoad", nullable = true)
    private Integer limitedTransporterLoad;

    @Basic
    @Column(name = "EnabledMultipleChannelsProcessing", nullable = true)
    private Boolean enabledMultipleChannelsProcessing;

    @Basic
    @Column(name = "ChannelsPerDisk", nullable = true)
    private Integer channelsPerDisk;

    @Basic
    @Column(name = "FileIndexing", nullable = true)
    private Boolean fileIndexing;

    /**
     * The type holds only GB or TB, and the number sits in the next column; nothing here converts
     * between the two units.
     */
    @Basic
    @Column(name = "LimitDataStorageOnSourceHostPerVmType", nullable = true)
    private LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType;

    @Basic
    @Column(name = "LimitDataStorageOnSourceHostPerVmValue", nullable = true)
    private Integer limitDataStorageOnSourceHostPerVmValue;

    @Basic
    @Column(name = "RemoveJournalDisks", nullable = true)
    private Boolean removeJournalDisks;

    /**
     * A plain id rather than an association, so no scan server is loaded or checked together with
     * the options.
     */
    @Basic
    @Column(name = "ScanServerId", nullable = true)
    private Long scanServerId;

    @Basic
    @Column(name = "ScanType", nullable = true)
    private SCAN_TYPE scanType;

    @Basic
    @Column(name = "ScanMalwareDetection", nullable = true)
    private SCAN_MALWARE_DETECTION scanMalwareDetection;

    @Basic
    @Column(name = "SkipSwapFilesPartitions", nullable = true)
    private SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions;

    @Basic
    @Column(name = "SkipUnusedBlocks", nullable = true)
    private SKIP_UNUSED_BLOCKS skipUnusedBlocks;

    /**
     * The enabled flag is primitive and defaults to false. The threshold's unit comes from the
     * type column, which allows PERCENT, MB or GB.
     */
    @Basic
    @Column(name = "EnabledTargetStorageMinimumFreeSpaceCheck", nullable = true)
    private boolean enabledTargetStorageMinimumFreeSpaceCheck;

    @Basic
    @Column(name = "TargetStorageMinimumFreeSpace", nullable = true)
    private Integer targetStorageMinimumFreeSpace;

    @Basic
    @Column(name = "TargetStorageMinimumFreeSpaceType", nullable = true)
    private FREE_SPACE_TYPE targetStorageMinimumFreeSpaceType;

    @Basic
    @Column(name = "BackupFromStorageSnapshotMode", nullable = true)
    private BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode;

    /**
     * Primitive, so it defaults to false on a new instance.
     */
    @Basic
    @Column(name = "ProfilingEnabled", nullable = true)
    private boolean profilingEnabled;

    /**
     * These backup switches are Boolean objects, so null, meaning never set, stays distinct from
     * false.
     */
    @Basic
    @Column(name = "BackupEmailMessages", nullable = true)
    private Boolean backupEmailMessages;

    @Basic
    @Column(name = "BackupCalendarEvents", nullable = true)
    private Boolean backupCalendarEvents;

    @Basic
    @Column(name = "BackupContacts", nullable = true)
    private Boolean backupContacts;

    @Basic
    @Column(name = "BackupPublicFolders", nullable = true)
    private Boolean backupPublicFolders;

    @Basic
    @Column(name = "BackupInPlaceArchive", nullable = true)
    private Boolean backupInPlaceArchive;

    @Basic
    @Column(name = "BackupInPlaceHold", nullable = true)
    private Boolean backupInPlaceHold;

    @Basic
    @Column(name = "BackupLitigationHold", nullable = true)
    private Boolean backupLitigationHold;

    @Basic
    @Column(name = "BackupGroupMailboxesFiles", nullable = true)
    private Boolean backupGroupMailboxesFiles;

    @Basic
    @Column(name = "BackupOneNotes", nullable = true)
    private Boolean backupOneNotes;

    /**
     * The day of month of a scheduled full backup; with useDefault a job that never set it gets
     * the first day of the month.
     */
    public Integer getFullBackupDayOfMonth(boolean useDefault) {
        // Example: with the column null, getFullBackupDayOfMonth(true) returns 1 and
        // getFullBackupDayOfMonth(false) returns null. A stored 15 is returned either way.
        if (fullBackupDayOfMonth == null && useDefault) {
            return 1;
        }
        return fullBackupDayOfMonth;
    }

    /**
     * Tells whether an edit is still waiting for a run to apply it: the retention counts or the
     * differential tracking mode differ from the values the last run applied.
     */
    public boolean hasEditChanges() {
        // Objects.equals treats two nulls as equal and compares Integer values rather than boxes,
        // so 7 against a stored 7 counts as no change. Example: keepDayCount 14 with
        // keepDayCountCurrent 7 returns true, and once the current value is copied over it returns
        // false. An edit to any other option, such as the transporter mode, never makes this true.
        return !Objects.equals(differentialTrackingMode, differentialTrackingModeCurrent)
                || !Objects.equals(maxSavepointCount, maxSavepointCountCurrent)
                || !Objects.equals(keepDayCount, keepDayCountCurrent)
                || !Objects.equals(keepWeekCount, keepWeekCountCurrent)
                || !Objects.equals(keepMonthCount, keepMonthCountCurrent)
                || !Objects.equals(keepYearCount, keepYearCountCurrent)
                || !Objects.equals(keepImmutableCount, keepImmutableCountCurrent);
    }
}
