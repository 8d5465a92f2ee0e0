/*
 * Request to run one or more jobs, carried as plain fields with getters and chained setters that
 * return the object. Many options are strings rather than enums, so nothing here limits their
 * values.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RunRequestDto {
    private String backupType;
    private Integer customKeepSavepointCount;
    private String customKeepSavepointType;
    private String failoverType;
    private String fullBackupMode;
    private Long[] jobIds;
    private Integer recoveryTimeObjective;
    private String recoveryTimeObjectiveType;
    private String runType;
    private Long selectedScheduleId;
    private String siteRecoveryRunType;
    private String[] sourceVids;
    /**
     * Primitive, so this flag and the one below read false unless set, while the boxed Integer and
     * Long fields stay null.
     */
    private boolean useLastRunSavepointRetentionSetting;
    private boolean useSchedulePosition;
}
