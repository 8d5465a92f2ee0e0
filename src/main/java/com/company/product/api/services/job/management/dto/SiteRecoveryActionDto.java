package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionDto {
    private SiteRecoveryAttachDetachRepoActionDetailsDto siteRecoveryAttachDetachRepoActionDetails;
    private SiteRecoveryCheckConditionActionDetailsDto siteRecoveryCheckConditionActionDetails;
    private SiteRecoveryFailbackActionDetailsDto siteRecoveryFailbackActionDetails;
    private SiteRecoveryFailoverActionDetailsDto siteRecoveryFailoverActionDetails;
    private SiteRecoveryRunScriptActionDetailsDto siteRecoveryRunScriptActionDetails;
    private SiteRecoveryRunStopJobActionDetailsDto siteRecoveryRunStopJobActionDetails;
    private SiteRecoverySendEmailActionDetailsDto siteRecoverySendEmailActionDetails;
    private SiteRecoveryStartStopVmActionDetailsDto siteRecoveryStartStopVmActionDetails;
    private SiteRecoveryWaitActionDetailsDto siteRecoveryWaitActionDetails;
    private String type;
    private String uuid;
}
