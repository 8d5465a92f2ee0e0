/*
 * Chainable save request carrying monitoring containers, objects, an optional policy rule group,
 * excluded vids and an HvType. It extends AsyncSupportedRequest and mirrors the fields of the
 * monitoring response. isPolicyMode applies the same rule-group test.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class SaveMonitoringRequest extends AsyncSupportedRequest {

    /**
     * Arrays are held by reference, so changes to a passed array after setContainers show up here.
     */
    private MonitoringContainerDto[] containers;
    private MonitoringObjectDto[] objects;
    private PolicyRuleGroupDto policyRuleGroup;
    /**
     * Null until set; nothing here merges it with the objects or containers.
     */
    private String[] excludedVid;
    private CommonConstants.HvType hvType;

    public MonitoringContainerDto[] getContainers() {
        return containers;
    }

    /**
     * Each setter returns SaveMonitoringRequest, so chains built from these setters keep the
     * subclass type.
     */
    public SaveMonitoringRequest setContainers(MonitoringContainerDto[] containers) {
        this.containers = containers;
        return this;
    }

    public MonitoringObjectDto[] getObjects() {
        return objects;
    }

    public SaveMonitoringRequest setObjects(MonitoringObjectDto[] objects) {
        this.objects = objects;
        return this;
    }

    public PolicyRuleGroupDto getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public SaveMonitoringRequest setPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public String[] getExcludedVid() {
        return excludedVid;
    }

    public SaveMonitoringRequest setExcludedVid(String[] excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SaveMonitoringRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public boolean isPolicyMode() {
        // True only for a non-null group whose rules array is non-null and has at least one entry.
        // Because && short-circuits, a null group returns false before getPolicyRules() is called.
        return policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().length > 0;
    }
}
