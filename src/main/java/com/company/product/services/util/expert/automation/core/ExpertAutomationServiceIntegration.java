/*
 * Contract each automation action type implements. The service indexes integrations by
 * getModelClass and routes each action to the one whose model class equals the action's runtime
 * class, for saving, running with job parameters and testing.
 */
package com.company.product.services.util.expert.automation.core;

import com.company.product.services.util.expert.automation.core.call.ActionParameters;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import java.util.List;

public interface ExpertAutomationServiceIntegration {
	List<? extends AutomationWorkflowAction> getActions(AutomationWorkflow workflow);

	/**
	 * Must be the exact class of the actions this integration handles, since the service looks
	 * integrations up with getClass(), not instanceof.
	 */
	Class getModelClass();

	void save(AutomationWorkflow workflow, AutomationWorkflowAction action);

	void run(AutomationWorkflow workflow, AutomationWorkflowAction action, ActionParameters parameters) throws ExpertAutomationServiceException;

	void test(AutomationWorkflow workflow, AutomationWorkflowAction action) throws ExpertAutomationServiceException;
}
