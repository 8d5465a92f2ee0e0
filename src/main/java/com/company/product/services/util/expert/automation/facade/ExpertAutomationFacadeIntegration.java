/*
 * Converts one kind of workflow action between model and DTO form; the facade indexes each
 * implementation by both of its class getters.
 */
package com.company.product.services.util.expert.automation.facade;

import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

public interface ExpertAutomationFacadeIntegration {
    /**
     * Must return the exact runtime class of the handled actions, since the facade's lookups match
     * classes exactly.
     */
    Class<? extends AutomationWorkflowAction> getModelClass();

    Class<? extends AutomationWorkflowActionDto> getDtoClass();

    <T extends AutomationWorkflowActionDto> T toDto(AutomationWorkflowAction action);

    AutomationWorkflowAction toModel(AutomationWorkflowActionDto dto);
}
