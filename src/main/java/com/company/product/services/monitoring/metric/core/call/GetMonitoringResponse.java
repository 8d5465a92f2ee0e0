package com.company.product.services.monitoring.metric.core.call;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.constants.CommonConstants;

/**
 * Chainable response carrying monitoring containers and objects, the HvType, an optional policy
 * rule group and an array of excluded vids. isPolicyMode derives whether rule-based selection
 * applies from the rule group.
 */
public class GetMonitoringResponse {
    /**
     * Arrays are stored and returned by reference, so changes made through a getter's result show
     * up in this response.
     */
    private MonitoringContainerDto[] containers;
    private MonitoringObjectDto[] objects;
    private CommonConstants.HvType hvType;
    private PolicyRuleGroupDto policyRuleGroup;
    /**
     * May be null when no setter ran, so callers iterating it must check first.
     */
    private String[] excludedVid;

    public MonitoringContainerDto[] getContainers() {
        return containers;
    }

    public GetMonitoringResponse setContainers(MonitoringContainerDto[] containers) {
        this.containers = containers;
        return this;
    }

    public MonitoringObjectDto[] getObjects() {
        return objects;
    }

    public GetMonitoringResponse setObjects(MonitoringObjectDto[] objects) {
        this.objects = objects;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public GetMonitoringResponse setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public PolicyRuleGroupDto getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public GetMonitoringResponse setPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public String[] getExcludedVid() {
        return excludedVid;
    }

    public GetMonitoringResponse setExcludedVid(String[] excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public boolean isPolicyMode() {
        // True only when a rule group is set and holds at least one rule. A null group, a null
        // rules array or an empty array all give false. The && chain short-circuits left to right,
        // so getPolicyRules() is never reached on a null group.
        return policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().length > 0;
    }
}
