/*
 * Gathers the fields of one workflow plus its actions so the facade can hand them to
 * ExpertAutomationService.save as a single value. Every setter returns this, which lets the facade
 * build the request in one chained expression; Lombok supplies the getters and toString.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Accessors(chain = true)
@Getter
public class SaveAutomationWorkflowRequest {
    /**
     * Taken from the DTO unchanged, so it is null whenever the DTO carries no id.
     */
    private Long id;
    private String name;
    private String description;
    private Boolean enabled;
    private ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition;

    /**
     * The wildcard lets callers pass a list of any concrete action model class; the setter stores
     * the given list itself rather than a copy.
     */
    private List<? extends AutomationWorkflowAction> actions;

    public SaveAutomationWorkflowRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public SaveAutomationWorkflowRequest setName(String name) {
        this.name = name;
        return this;
    }

    public SaveAutomationWorkflowRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public SaveAutomationWorkflowRequest setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public SaveAutomationWorkflowRequest setTriggerCondition(ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition) {
        this.triggerCondition = triggerCondition;
        return this;
    }

    public SaveAutomationWorkflowRequest setActions(List<? extends AutomationWorkflowAction> actions) {
        this.actions = actions;
        return this;
    }
}
