/*
 * Detailed summary of one job: identity, lock state, counters, current and last run figures,
 * options, sizes, transporters and storages. The cr and lr groups are separate fields, so one
 * object can carry both. Only incSourcesSize and incSourcesAllocatedSize accumulate; every other
 * field is replaced by its setter. Boxed fields may be null, while primitives read zero or false
 * until set.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * Summary of a job: its current run ("cr"), its last run ("lr"), its settings and, outside group
 * mode, its objects and site recovery actions.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobInfoDto {

    /**
     * Used for both crState and lrState; the two WAITING constants sit beside the run outcomes.
     */
    public enum STATE {
        OK, FAILED, STOPPED, RUNNING, WAITING_SCHEDULE, WAITING_DEMAND
    }

    private Long id;
    private String vid;
    private String name;
    private ApiConstants.HvType hvType;
    private ApiConstants.JOB_TYPE jobType;
    private DateTime added;
    private DateTime updated;
    private int vmCount;
    private int vmTemplateCount;
    private int diskCount;
    private boolean enabled;
    private boolean licensed;
    private boolean edited;
    private boolean locked;
    private boolean lockedRunningJob;
    private boolean scheduleRetention;
    private Set<ApiConstants.LOCK_REASON> lockReasons;
    /**
     * Reuses GroupInfoDto.STATUS, so a job and its group share one set of colors, with gray the
     * only final one.
     */
    private GroupInfoDto.STATUS status;
    private int jobSameTypeCount;

    // current run
    private STATE crState;
    private DateTime crDate;
    /**
     * Set separately from crDate; nothing here derives one from the other.
     */
    private long crDateRelative;
    /**
     * The current-run VM counters are boxed and may be null, unlike the primitive totals below.
     */
    private Integer crVmPlanned;
    private Integer crVmOk;
    private Integer crVmFailed;
    private Integer crVmSkipped;
    private Integer crVmStopped;
    private Integer crProgress;
    private boolean crAdhoc;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE crSiteRecoveryRunType;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE crRecoveryTimeObjectiveType;
    private Integer crRecoveryTimeObjective;
    private ApiConstants.FAILOVER_TYPE crFailoverType;
    private List<SiteRecoveryActionExecutionInfo> crActionExecutions;
    /**
     * Primitive totals that read zero until set.
     */
    private long crTotalProcessedItem;
    private long crTotalNewProcessedItem;

    // last run
    private boolean hasLastRun;
    private STATE lrState;
    private DateTime lrDate;
    private DateTime lrFinishDate;
    /**
     * lrData and lrDataKb are separate fields; nothing here converts one to the other.
     */
    private Long lrSpeed;
    private Long lrDurationMs;
    private Long lrData;
    private Long lrDataKb;
    private Integer lrVmOk;
    private Integer lrVmFailed;
    private Integer lrVmSkipped;
    private Integer lrVmStopped;
    private boolean lrAdhoc;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE lrSiteRecoveryRunType;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE lrRecoveryTimeObjectiveType;
    private Integer lrRecoveryTimeObjective;
    private ApiConstants.FAILOVER_TYPE lrFailoverType;
    private Integer lrJobPriority;
    private Long lrSkippedItems;
    /**
     * An int, so the ratio holds whole numbers only.
     */
    private int lrCompressionRatio;
    private List<SiteRecoveryActionExecutionInfo> lrActionExecutions;
    /**
     * Action outcome counters of the last run; primitive, zero until set.
     */
    private int lrActionSucceed;
    private int lrActionFailed;
    private int lrActionSkipped;
    private int lrActionStopped;
    /**
     * Sits beside lrSpeed; both are Long and set separately.
     */
    private Long lastRunSpeed;
    /**
     * An int of milliseconds, so at most 2147483647, about 24.8 days.
     */
    private int averageDurationMs;
    private int averageDurationSampleCount;

    /**
     * Per the class comment these are filled outside group mode; both stay null unless set.
     */
    private List<JobObjectInfoDto> objects;
    private List<SiteRecoveryActionInfoDto> actions;
    private ScheduleDto[] schedules;

    // options
    private ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;
    private String preScriptPath;
    private String postScriptPath;
    private ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode;
    private ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode;
    private ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior;
    private ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior;
    private ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode;
    private ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode;
    private ApiConstants.THIN_DISK_MODE thinDiskMode;
    private ApiConstants.EBS_VOLUME_MODE ebsVolumeMode;
    private ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType;
    private ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private ApiConstants.ENCRYPTION_MODE encryptionMode;
    private ApiConstants.APP_AWARE_MODE applicationAwareMode;
    private boolean powerVmsOn;
    private boolean generateMac;
    private ApiConstants.RECOVERY_TYPE recoveryType;
    private boolean powerSourceVmsOff;
    private boolean sendReports;
    private ApiConstants.TRANSPORTER_MODE transporterMode;
    private ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode;
    private ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode;
    private ApiConstants.VM_VERIFICATION_TYPE vmVerificationType;
    private ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    /**
     * Boxed, so null is distinct from false.
     */
    private Boolean runFullOnPreFullFailed;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private Integer recoveryTimeObjective;
    private RetentionPolicyDto retentionPolicy;
    private ApiConstants.TARGET_LOCATION_TYPE targetLocationType;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private boolean fromBackup;

    // sizes and backups
    private long sourcesSize;
    private long sourcesAllocatedSize;
    /**
     * Unlike GroupInfoDto, these maps start null and are set whole, not accumulated.
     */
    private Map<ApiConstants.HvType, Integer> hvTypeBackupCount;
    private Map<ApiConstants.HvType, Integer> hvTypeBackupHasRootDiskCount;

    /**
     * Both collections stay null until set.
     */
    private Collection<TransporterInfoDto> transporters;
    private Collection<StorageInfoDto> storages;

    public JobInfoDto incSourcesSize(long size) {
        // Adds to the running total and returns this, so 100 then 50 gives 150; long addition
        // wraps on overflow without error.
        sourcesSize += size;
        return this;
    }

    public JobInfoDto incSourcesAllocatedSize(long size) {
        sourcesAllocatedSize += size;
        return this;
    }
}
