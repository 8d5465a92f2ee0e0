package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobOptionsDto {
    private String applicationAwareAgentMode;
    private String applicationAwareMode;
    private String differentialTrackingFallbackBehavior;
    private String differentialTrackingFallbackMode;
    private String differentialTrackingMode;
    private String ebsVolumeMode;
    private String encryptionMode;
    private String exchangeLogTruncationMode;
    private String fullBackupDayOfMonth;
    private String fullBackupDayOfWeek;
    private String fullBackupEveryJobRuns;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private String fullBackupRunSettingsType;
    private String generateMac;
    private Long id;
    private String networkAccelerationMode;
    private String networkMappingMode;
    private List<String> networkMappingVidList;
    private String postScriptBehavior;
    private String postScriptErrorMode;
    private String postScriptExecutionMode;
    private String postScriptExecutionPath;
    private long postScriptTimeoutInSecs;
    private ApiConstants.SCRIPT_TIMEOUT_TYPE postScriptTimeoutType;
    private String powerSourceVmsOff;
    private String powerVmsOn;
    private String preScriptBehavior;
    private String preScriptErrorMode;
    private String preScriptExecutionMode;
    private String preScriptExecutionPath;
    private long preScriptTimeoutInSecs;
    private ApiConstants.SCRIPT_TIMEOUT_TYPE preScriptTimeoutType;
    private String proxyTransporterVid;
    private String reIpMode;
    private List<String> reIpRuleVidList;
    private String recipientList;
    private Integer recoveryTimeObjective;
    private String recoveryTimeObjectiveType;
    private String recoveryType;
    private String replacementTransporterMode;
    private String retentionPolicy;
    private String runFullOnPreFullFailed;
    private String sendReports;
    private String sourceReplacementTransporterMode;
    private String sourceReplacementTransporterVid;
    private String sourceTransporterVid;
    private String sqlLogTruncationMode;
    private String tapeAppending;
    private String targetLocationType;
    private String targetReplacementTransporterMode;
    private String targetReplacementTransporterVid;
    private String targetTransporterVid;
    private String temporaryVolumeType;
    private String thinDiskMode;
    private String transporterMapping;
    private String transporterMode;
    private String transporterType;
    private Integer vmVerificationDelay;
    private String vmVerificationDiscard;
    private Integer vmVerificationLimit;
    private Integer vmVerificationRto;
    private String vmVerificationStorageVid;
    private String vmVerificationTargetVid;
    private String vmVerificationType;
}
