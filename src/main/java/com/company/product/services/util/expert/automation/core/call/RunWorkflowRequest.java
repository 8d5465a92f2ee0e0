/*
 * Carries the trigger conditions and ActionParameters for running workflows; the hand-written
 * setters return this so calls chain, and Lombok adds getters and toString.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Accessors(chain = true)
@Getter
public class RunWorkflowRequest {
    /**
     * An array, so one request can name several trigger conditions at once.
     */
    private ExpertAutomationConstants.TRIGGER_CONDITION[] triggerConditions;
    private ActionParameters parameters;

    public RunWorkflowRequest setTriggerConditions(ExpertAutomationConstants.TRIGGER_CONDITION[] triggerConditions) {
        this.triggerConditions = triggerConditions;
        return this;
    }

    public RunWorkflowRequest setParameters(ActionParameters parameters) {
        this.parameters = parameters;
        return this;
    }
}
