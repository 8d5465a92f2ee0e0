/*
 * Collects every option of a job as flat fields, mostly Strings, with a few typed enums and nested
 * transporter mappings and a retention policy. Boxed fields can be null to mean unset, while
 * primitive ones read false or 0, so a reader must know which kind each field is before treating a
 * missing value as off.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Options of a job. Enumerated options travel by the names of their constants; the transporters
 * travel by vid.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobOptionsDto {
    private Long id;
    private String networkAccelerationMode;
    private String encryptionMode;
    private String thinDiskMode;
    private String ebsVolumeMode;
    private String temporaryVolumeType;
    private String differentialTrackingMode;
    private String differentialTrackingFallbackMode;
    private String differentialTrackingFallbackBehavior;
    /**
     * These script modes, the timeout types and fullBackupMode are enum types, not String names.
     */
    private ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode;
    private ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode;
    private String preScriptExecutionPath;
    private String postScriptExecutionPath;
    /**
     * A primitive long, so an unset timeout reads 0 seconds rather than null.
     */
    private long preScriptTimeoutInSecs;
    private ApiConstants.SCRIPT_TIMEOUT_TYPE preScriptTimeoutType;
    private long postScriptTimeoutInSecs;
    private ApiConstants.SCRIPT_TIMEOUT_TYPE postScriptTimeoutType;
    private String preScriptBehavior;
    private String postScriptBehavior;
    private String preScriptErrorMode;
    private String postScriptErrorMode;
    private String applicationAwareMode;
    private String applicationAwareAgentMode;
    private String useInstalledVmAgents;
    private String transporterType;
    private String transporterMode;
    private String replacementTransporterMode;
    /**
     * Source and target each have a transporter vid, a replacement mode and a replacement vid,
     * besides the job-wide transporterMode and replacementTransporterMode.
     */
    private String sourceTransporterVid;
    private String targetTransporterVid;
    private String sourceReplacementTransporterMode;
    private String targetReplacementTransporterMode;
    private String sourceReplacementTransporterVid;
    private String targetReplacementTransporterVid;
    private String proxyTransporterVid;
    /**
     * Boxed Booleans like this one can be null, which differs from false; the few primitive
     * booleans, such as archivedLogBackupMode, read false when unset.
     */
    private Boolean powerVmsOn;
    private Boolean generateMac;
    private String recoveryType;
    private Boolean powerSourceVmsOff;
    private Boolean sendReports;
    private String recipientList;
    private String exchangeLogTruncationMode;
    private String sqlLogTruncationMode;
    /**
     * Primitive booleans, while the log truncation modes above are Strings.
     */
    private boolean archivedLogBackupMode;
    private boolean archivedLogTruncationMode;
    private String vmVerificationType;
    private String vmVerificationTargetVid;
    private String vmVerificationStorageVid;
    /**
     * Boxed Integers, so the verification delay, limit and RTO can each be left null.
     */
    private Integer vmVerificationDelay;
    private Integer vmVerificationLimit;
    private Integer vmVerificationRto;
    private Boolean vmVerificationDiscard;
    /**
     * The day of week, day of month and every-N-runs values are separate boxed Integers, so all
     * three can be set at once beside this String type.
     */
    private String fullBackupRunSettingsType;
    private Integer fullBackupDayOfWeek;
    private Integer fullBackupDayOfMonth;
    private Integer fullBackupEveryJobRuns;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private Boolean runFullOnPreFullFailed;
    /**
     * The same pair also appears on JobStatisticRequest.
     */
    private String recoveryTimeObjectiveType;
    private Integer recoveryTimeObjective;
    private String targetLocationType;
    private String tapeAppending;
    private String networkMappingMode;
    /**
     * Lists of vids for network mapping and re-IP rules, each beside its String mode.
     */
    private List<String> networkMappingVidList;
    private String reIpMode;
    private List<String> reIpRuleVidList;
    private String namingType;
    private String nameMutator;
    private Integer jobPriority;
    /**
     * An enabled flag and a value come in pairs here and in the channel and minimum free space
     * settings; each value is stored regardless of its flag.
     */
    private Boolean enabledLimitedTransporterLoad;
    private Integer limitedTransporterLoad;
    private Boolean enabledMultipleChannelsProcessing;
    private Integer channelsPerDisk;
    private Boolean fileIndexing;
    private String limitDataStorageOnSourceHostPerVmType;
    private Integer limitDataStorageOnSourceHostPerVmValue;
    private Boolean removeJournalDisks;
    private Long scanServerId;
    private String scanType;
    private String scanMalwareDetection;
    private String skipSwapFilesPartitions;
    private String skipUnusedBlocks;
    /**
     * A primitive flag, unlike the boxed enabled flags above, so it reads false when unset.
     */
    private boolean enabledTargetStorageMinimumFreeSpaceCheck;
    private Integer targetStorageMinimumFreeSpace;
    private String targetStorageMinimumFreeSpaceType;
    private String backupFromStorageSnapshotMode;
    private boolean profilingEnabled;
    /**
     * The content flags from here on are boxed, so each can be null as well as true or false.
     */
    private Boolean backupEmailMessages;
    private Boolean backupCalendarEvents;
    private Boolean backupContacts;
    private Boolean backupPublicFolders;
    private Boolean backupInPlaceArchive;
    private Boolean backupInPlaceHold;
    private Boolean backupLitigationHold;
    private Boolean backupGroupMailboxesFiles;
    private Boolean backupOneNotes;
    /**
     * Nested DTOs held by reference; the types allow a null array or a null policy.
     */
    private TransporterMappingDto[] transporterMapping;
    private RetentionPolicyDto retentionPolicy;
}
