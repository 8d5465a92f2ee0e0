/*
 * A chainable bean for one workflow. Its actions list holds the abstract
 * AutomationWorkflowActionDto, so each non-null element is a concrete subclass such as
 * RunShellScriptActionDto.
 */
package com.company.product.api.services.util.expert.automation.dto;

import com.company.product.api.constants.ApiConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * An automation workflow with its actions.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AutomationWorkflowDto {
    private Long id;
    private String name;
    private String description;
    private Boolean enabled;
    private ApiConstants.EXPERT_AUTOMATION_WORKFLOW_TRIGGER_CONDITION triggerCondition;
    private List<AutomationWorkflowActionDto> actions;
}
