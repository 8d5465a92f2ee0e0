/*
 * Collects the data of an alert template to be saved: vid, name and description, mail settings, an
 * ALERT_TYPE and a SEVERITY_TYPE taken from AlertTemplate, an enabled state, rules, containers,
 * objects, excluded vids and an HvType. It extends AsyncSupportedRequest, so it can be passed
 * wherever that base type is expected. Every setter returns this, so a request is built by
 * chaining calls in any order. The class performs no checks of its own, and any field never set
 * stays null.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

/**
 * Save alert template request.
 *
 */
public class SaveAlertTemplateRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private String description;
    private String emailAddress;
    /**
     * A boxed Boolean, so it stays null unless setIsSentMail is called; readers must treat null
     * apart from false.
     */
    private Boolean isSentMail;
    private AlertTemplate.ALERT_TYPE type;
    private AlertTemplate.SEVERITY_TYPE severity;
    /**
     * Also boxed, so null here means the caller gave no enabled state, not that the template is
     * disabled.
     */
    private Boolean enabled;
    /**
     * Rules come as a List, while containers, objects and excluded vids come as arrays; mixing the
     * two means callers convert with different APIs.
     */
    private List<AlertRuleDto> rules;
    /**
     * Array references are kept as passed, not copied, so changes the caller makes to an array
     * later show through the getter.
     */
    private AlertContainerDto[] containers;
    private AlertObjectDto[] objects;
    /**
     * Holds vid strings, the same kind of value as the vid field above.
     */
    private String[] excludedVid;
    private CommonConstants.HvType hvType;

    public String getVid() { return vid; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getEmailAddress() { return emailAddress; }
    public Boolean getIsSentMail() { return isSentMail; }
    public AlertTemplate.ALERT_TYPE getType() { return type; }
    public AlertTemplate.SEVERITY_TYPE getSeverity() { return severity; }
    public Boolean getEnabled() { return enabled; }
    public List<AlertRuleDto> getRules() { return rules; }
    public AlertContainerDto[] getContainers() { return containers; }
    public AlertObjectDto[] getObjects() { return objects; }
    public String[] getExcludedVid() { return excludedVid; }
    public CommonConstants.HvType getHvType() { return hvType; }

    public SaveAlertTemplateRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public SaveAlertTemplateRequest setName(String name) {
        this.name = name;
        return this;
    }

    public SaveAlertTemplateRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public SaveAlertTemplateRequest setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public SaveAlertTemplateRequest setIsSentMail(Boolean isSentMail) {
        this.isSentMail = isSentMail;
        return this;
    }

    public SaveAlertTemplateRequest setType(AlertTemplate.ALERT_TYPE type) {
        this.type = type;
        return this;
    }

    public SaveAlertTemplateRequest setSeverity(AlertTemplate.SEVERITY_TYPE severity) {
        this.severity = severity;
        return this;
    }

    public SaveAlertTemplateRequest setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public SaveAlertTemplateRequest setRules(List<AlertRuleDto> rules) {
        this.rules = rules;
        return this;
    }

    public SaveAlertTemplateRequest setContainers(AlertContainerDto[] containers) {
        this.containers = containers;
        return this;
    }

    public SaveAlertTemplateRequest setObjects(AlertObjectDto[] objects) {
        this.objects = objects;
        return this;
    }

    public SaveAlertTemplateRequest setExcludedVid(String[] excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public SaveAlertTemplateRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }
}
