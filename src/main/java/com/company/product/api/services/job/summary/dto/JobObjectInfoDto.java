/*
 * Carries the state of one job object for the job summary as a Lombok bean whose setters return
 * this, so a builder can fill it in one chained expression. The fields cover identity, source and
 * target, the current run (cr prefix) and the last run (lr prefix). Four setters are written by
 * hand and replace Lombok's for the same names. Two turn a null item count into zero for the
 * primitive fields, and two copy a collection of transporter modes into an array.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Summary of one object of a job: its current run ("cr"), its last run ("lr"), its source and
 * its target.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectInfoDto {
    private String vid;
    private String sourceVid;
    private String sourceName;
    private String sourceType;
    private String sourceSubType;
    private ApiConstants.JOB_OBJECT_POWER_STATE sourcePowerState;
    private String targetVid;
    private String targetName;
    private String targetSubType;
    private ApiConstants.JOB_OBJECT_POWER_STATE targetPowerState;
    private boolean hasCompletedSavepoint;
    private boolean lastFullFailed;
    private ApiConstants.BACKUP_METHOD_MODE backupMethodMode;
    private ApiConstants.VM_VERIFICATION_STATE verificationState;
    private String screenshotName;
    private String screenshotPath;
    private ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE flashBootState;
    /**
     * Primitive, so an object whose RPO value is never set reads 0 rather than null.
     */
    private long crRpoValue;
    private ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE rpoType;
    private String jobExecutionStepState;

    // current run
    private ApiConstants.JOB_OBJECT_STATE crState;
    private Integer crProgress;
    private long crProcessedItem;
    private long crNewProcessedItem;
    private ApiConstants.TRANSPORTER_MODE[] crTransporterModes;
    private Long crSpeed;
    private Long crDataTransferredUncompressed;
    private Long crDuration;
    private Long crTotalDuration;
    private Long crBandwidthLimit;
    private List<LogicalStepDto> crLogicalSteps;
    private String crActionName;
    private boolean includedInJobRun;
    private ApiConstants.JOB_OBJECT_WAITING_REASON waitingReason;
    private String waitingForVid;
    private String waitingFor;
    private long remainWaitingTime;

    // last run; an object that has not run yet shows no speed, data, duration or limit
    private String lrStepVid;
    private ApiConstants.JOB_OBJECT_STATE lrState;
    /**
     * Starts at 0 so an object with no last run reports zero; lrTotalDuration has no such default
     * and stays null until set.
     */
    private Long lrSpeed = 0L;
    private Long lrDataTransferredUncompressed = 0L;
    private Long lrDuration = 0L;
    private Long lrTotalDuration;
    private ApiConstants.BACKUP_TYPE lrBackupType;
    private Long lrBandwidthLimit = 0L;
    private ApiConstants.TRANSPORTER_MODE[] lrTransporterModes;
    private List<LogicalStepDto> lrLogicalSteps;

    /**
     * A step that has not counted its items yet counts none.
     */
    public JobObjectInfoDto setCrProcessedItem(Long crProcessedItem) {
        // Unboxing null into the primitive field would throw a NullPointerException, so null
        // becomes 0; for example setCrProcessedItem(null) leaves crProcessedItem at 0.
        this.crProcessedItem = crProcessedItem == null ? 0 : crProcessedItem;
        return this;
    }

    public JobObjectInfoDto setCrNewProcessedItem(Long crNewProcessedItem) {
        // Same null-to-zero rule as setCrProcessedItem.
        this.crNewProcessedItem = crNewProcessedItem == null ? 0 : crNewProcessedItem;
        return this;
    }

    public JobObjectInfoDto setCrTransporterModes(Collection<ApiConstants.TRANSPORTER_MODE> modes) {
        // A null collection leaves the field null; otherwise toArray builds a new array in the
        // collection's iteration order, so later changes to the collection do not reach this
        // object.
        this.crTransporterModes = modes == null ? null : modes.toArray(new ApiConstants.TRANSPORTER_MODE[0]);
        return this;
    }

    public JobObjectInfoDto setLrTransporterModes(Collection<ApiConstants.TRANSPORTER_MODE> modes) {
        // Same conversion as setCrTransporterModes, for the last run.
        this.lrTransporterModes = modes == null ? null : modes.toArray(new ApiConstants.TRANSPORTER_MODE[0]);
        return this;
    }
}
