/*
 * Bundles the parameters of a job statistic request; many fields repeat those of other job
 * requests, such as the merge source and target ids, the bulk destination change and the retention
 * settings.
 */
package com.company.product.api.services.job.jobStatistic.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobStatisticRequest {
    private String backupType;
    private Integer customKeepSavepointCount;
    private String customKeepSavepointType;
    private String destinationVid;
    /**
     * dto, options, filter, replicaStateDtos and async are plain Strings; this class keeps them as
     * text and parses none of them.
     */
    private String dto;
    private String failoverType;
    private String filter;
    private String fullBackupMode;
    private Long groupId;
    private Long jobId;
    private Long[] jobIds;
    private String message;
    private String options;
    private Integer recoveryTimeObjective;
    private String recoveryTimeObjectiveType;
    private String replicaStateDtos;
    private String runType;
    private Long selectedScheduleId;
    private String siteRecoveryRunType;
    private Long sourceJobId;
    private List<String> sourceVids;
    private String stopType;
    private Long targetJobId;
    /**
     * These primitive booleans read false when unset, unlike the boxed ids and counts beside them,
     * which read null.
     */
    private boolean keepOldBackups;
    private boolean useLastRunSavepointRetentionSetting;
    private boolean useSchedulePosition;
    private String async;
    private String tapeAppending;
}
