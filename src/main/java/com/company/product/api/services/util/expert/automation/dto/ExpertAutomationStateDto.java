/*
 * A chainable bean wrapping the list of AutomationWorkflowShortDto that getState returns.
 */
package com.company.product.api.services.util.expert.automation.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * The automation workflows of the installation.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExpertAutomationStateDto {
    private List<AutomationWorkflowShortDto> workflows;
}
