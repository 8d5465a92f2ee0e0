/*
 * Collects the criteria for gathering objects by policy: a rule group, a hypervisor type, a job
 * type, a site recovery action type, and two flags. Every setter returns this so a request can be
 * built in one chain. Object fields stay null and flags stay false until set, so a consumer must
 * cope with partially filled requests.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

public class CollectObjectByPolicyRequest {
    private PolicyRuleGroup policyRuleGroup;
    private CommonConstants.HvType hvType;
    private Job.TYPE jobType;
    private SiteRecoveryAction.TYPE actionType;
    /**
     * The field name carries the is prefix, so the accessor pair is isMonitoring/setMonitoring
     * rather than isIsMonitoring.
     */
    private boolean isMonitoring;
    private boolean runOnIct;

    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public CollectObjectByPolicyRequest setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public CollectObjectByPolicyRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Job.TYPE getJobType() {
        return jobType;

    }

    public CollectObjectByPolicyRequest setJobType(Job.TYPE jobType) {
        this.jobType = jobType;
        return this;
    }

    public SiteRecoveryAction.TYPE getActionType() {
        return actionType;
    }

    public CollectObjectByPolicyRequest setActionType(SiteRecoveryAction.TYPE actionType) {
        this.actionType = actionType;
        return this;
    }

    public boolean isRunOnIct() {
        return runOnIct;
    }

    public CollectObjectByPolicyRequest setRunOnIct(boolean runOnIct) {
        this.runOnIct = runOnIct;
        return this;
    }

    public boolean isMonitoring() {
        return isMonitoring;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this qualifier.
     */
    public CollectObjectByPolicyRequest setMonitoring(boolean monitoring) {
        isMonitoring = monitoring;
        return this;
    }
}
