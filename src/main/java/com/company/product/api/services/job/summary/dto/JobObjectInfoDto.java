package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobObjectInfoDto {
    private String crNewProcessedItem;
    private String crProcessedItem;
    private Long lrBandwidthLimit;
    private Long lrDataTransferredUncompressed;
    private Long lrDuration;
    private Long lrSpeed;
    private ApiConstants.JOB_OBJECT_STATE lrState;
    private String lrStepVid;
    private ApiConstants.TRANSPORTER_MODE[] lrTransporterModes;
    private long remainWaitingTime;
    private String screenshotName;
    private String sourceName;
    private String state;
    private ApiConstants.VM_VERIFICATION_STATE verificationState;
    private String vid;
    private long waitingTimeout;
    private ApiConstants.BACKUP_METHOD_MODE backupMethodMode;
    private String crActionName;
    private Integer crBandwidthLimit;
    private String crDataTransferredUncompressed;
    private Long crDuration;
    private String crLogicalSteps;
    private Integer crProgress;
    private String crRpoValue;
    private Long crSpeed;
    private String crState;
    private Long crTotalDuration;
    private String crTransporterModes;
    private String flashBootState;
    private boolean hasCompletedSavepoint;
    private String includedInJobRun;
    private String jobExecutionStepState;
    private boolean lastFullFailed;
    private ApiConstants.BACKUP_TYPE lrBackupType;
    private String lrLogicalSteps;
    private Long lrTotalDuration;
    private ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE rpoType;
    private String screenshotPath;
    private ApiConstants.JOB_OBJECT_POWER_STATE sourcePowerState;
    private String sourceSubType;
    private String sourceType;
    private String sourceVid;
    private String targetName;
    private String targetPowerState;
    private String targetSubType;
    private String targetVid;
    private String waitingFor;
    private String waitingForVid;
    private String waitingReason;
}
