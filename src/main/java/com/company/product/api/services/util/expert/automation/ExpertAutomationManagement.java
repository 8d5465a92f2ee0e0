/*
 * Declares the workflow calls: getState lists workflows as short entries, get loads one by id,
 * save stores one, and remove and test act on an id. Each call can throw
 * ExpertAutomationException.
 */
package com.company.product.api.services.util.expert.automation;

import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowDto;
import com.company.product.api.services.util.expert.automation.dto.ExpertAutomationStateDto;

/**
 * Remote API of ExpertAutomationFacade; the facade implements it.
 */
public interface ExpertAutomationManagement {

    ExpertAutomationStateDto getState() throws ExpertAutomationException;

    AutomationWorkflowDto get(Long id) throws ExpertAutomationException;

    void save(AutomationWorkflowDto dto) throws ExpertAutomationException;

    void remove(Long id) throws ExpertAutomationException;

    void test(Long id) throws ExpertAutomationException;
}
