/*
 * One step of a site recovery job. TYPE picks the step kind, and the object holds one details
 * field per details class. Nothing here ties type to which details field is filled, so code
 * reading a step checks type before using a details field. Steps are ordered by position and
 * referred to by uuid.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionDto {

    /**
     * Several kinds appear once per platform with a VMWARE_, HYPERV_ or AWS_ prefix, while hvType
     * is stored separately below.
     */
    public enum TYPE {
        VMWARE_FAILOVER, HYPERV_FAILOVER, AWS_FAILOVER, VMWARE_FAILBACK, HYPERV_FAILBACK, AWS_FAILBACK, VMWARE_START_VM, VMWARE_STOP_VM,
        HYPERV_START_VM, HYPERV_STOP_VM, AWS_START_INSTANCE, AWS_STOP_INSTANCE, WAIT, RUN_JOB, STOP_JOB, SEND_EMAIL, RUN_SCRIPT,
        ATTACH_REPOSITORY, DETACH_REPOSITORY, CHECK_CONDITION
    }

    public enum WAITING_BEHAVIOR {
        WAIT_FOR_COMPLETION, START_IMMEDIATELY
    }

    public enum ACTION_MODE {
        RUN_ALWAYS, TEST_ONLY, RUN_ONLY
    }

    public enum ERROR_HANDLING_MODE {
        STOP_JOB, CONTINUE
    }

    private Long id;
    /**
     * Boxed, so it may be null; nothing here checks it against other steps' positions.
     */
    private Integer position;
    private ApiConstants.HvType hvType;
    /**
     * Primitive, so a step whose enabled value was never set reads as disabled.
     */
    private boolean enabled;
    private WAITING_BEHAVIOR waitingBehavior;
    private ACTION_MODE actionMode;
    private ERROR_HANDLING_MODE errorHandlingMode;
    private JobOptionsDto options;
    private SiteRecoveryAttachDetachRepoActionDetailsDto siteRecoveryAttachDetachRepoActionDetails;
    private SiteRecoveryCheckConditionActionDetailsDto siteRecoveryCheckConditionActionDetails;
    private SiteRecoveryFailbackActionDetailsDto siteRecoveryFailbackActionDetails;
    private SiteRecoveryFailoverActionDetailsDto siteRecoveryFailoverActionDetails;
    private SiteRecoveryRunScriptActionDetailsDto siteRecoveryRunScriptActionDetails;
    private SiteRecoveryRunStopJobActionDetailsDto siteRecoveryRunStopJobActionDetails;
    private SiteRecoverySendEmailActionDetailsDto siteRecoverySendEmailActionDetails;
    private SiteRecoveryStartStopVmActionDetailsDto siteRecoveryStartStopVmActionDetails;
    private SiteRecoveryWaitActionDetailsDto siteRecoveryWaitActionDetails;
    private TYPE type;
    /**
     * Check-condition details point at other steps through their target action uuid fields, which
     * hold values of this form.
     */
    private String uuid;
}
