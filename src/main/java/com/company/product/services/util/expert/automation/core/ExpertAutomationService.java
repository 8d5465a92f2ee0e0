/*
 * Central service for automation workflows. It stores and deletes them, collects their actions,
 * and runs or tests them. Action types are handled by ExpertAutomationServiceIntegration beans,
 * indexed by their model class once at startup. Actions are sent to the integration whose model
 * class equals their runtime class. run and test load the actions synchronously, then queue one
 * background task per workflow under the master system account. Every failure is wrapped in
 * ExpertAutomationServiceException.
 */
package com.company.product.services.util.expert.automation.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.automation.core.call.RunWorkflowRequest;
import com.company.product.services.util.expert.automation.core.call.SaveAutomationWorkflowRequest;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExpertAutomationService {
	@Autowired
	private GenericResolver gr;
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private TaskExecutorService taskExecutorService;
	private Map<Class, ExpertAutomationServiceIntegration> modelClassToIntegrationBeans;

	@PostConstruct
	public void init() throws Exception {
		// The Spring call excludes non-singleton beans and does not force eager initialisation. A
		// second bean reporting the same model class replaces the first in the map.
		Map<String, ExpertAutomationServiceIntegration> beans = applicationContext.getBeansOfType(ExpertAutomationServiceIntegration.class, false, false);
		modelClassToIntegrationBeans = new HashMap<>(beans.size());
		for (ExpertAutomationServiceIntegration bean : beans.values()) {
			modelClassToIntegrationBeans.put(bean.getModelClass(), bean);
		}
	}

	@Transactional(readOnly = true)
	public List<AutomationWorkflowAction> getActions(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
		try {
			List<AutomationWorkflowAction> actions = new ArrayList<>();
			for (ExpertAutomationServiceIntegration integration : modelClassToIntegrationBeans.values()) {
				actions.addAll(integration.getActions(workflow));
			}
			// Actions from all integrations are merged and ordered by their index ascending.
			actions.sort(Comparator.comparing(AutomationWorkflowAction::getIndex));
			return actions;
		} catch (Throwable t) {
			throw new ExpertAutomationServiceException(t);
		}
	}

	/**
	 * rollbackFor Throwable is needed because ExpertAutomationServiceException extends Throwable
	 * directly, which Spring would not roll back for by default.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void save(SaveAutomationWorkflowRequest request) throws ExpertAutomationServiceException {
		try {
			boolean isNew = request.getId() == null;
			// A null id means create; otherwise the stored workflow is loaded and overwritten.
			AutomationWorkflow workflow = isNew ? new AutomationWorkflow() : gr.get(AutomationWorkflow.class, request.getId());
			DateTime now = DatetimeUtils.getCurrentDatetime();
			// updated is set on every save, while added is set only when the workflow is created.
			workflow.setName(request.getName()).setDescription(request.getDescription()).setEnabled(request.getEnabled()).setTriggerCondition(request.getTriggerCondition())
					.setUpdated(now);
			if (isNew) {
				workflow.setAdded(now);
			}
			// The workflow is saved before its actions so each integration receives a persisted
			// workflow.
			gr.save(workflow);
			for (AutomationWorkflowAction action : request.getActions()) {
				// The lookup uses the exact runtime class. An action whose class has no registered
				// integration gets null here, and the resulting exception is wrapped and rolls the
				// save back.
				modelClassToIntegrationBeans.get(action.getClass()).save(workflow, action);
			}
		} catch (Throwable t) {
			throw new ExpertAutomationServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void remove(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
		try {
			List<AutomationWorkflowAction> actions = new ArrayList<>();
			for (ExpertAutomationServiceIntegration integration : modelClassToIntegrationBeans.values()) {
				actions.addAll(integration.getActions(workflow));
			}
			// Actions are removed before the workflow they belong to.
			gr.remove(actions);
			gr.remove(workflow);
		} catch (Throwable t) {
			throw new ExpertAutomationServiceException(t);
		}
	}

	public void test(AutomationWorkflow workflow) throws ExpertAutomationServiceException {
		try {
			List<AutomationWorkflowAction> workflowActions = getActions(workflow);
			// This localized error is thrown inside the try and therefore reaches the caller
			// wrapped once more.
			if (workflowActions.isEmpty()) {
				throw new ExpertAutomationServiceException(Lang.get("services.expert.automation.no.actions"));
			}
			taskExecutorService.queue(Lang.get("services.expert.automation.workflow.test.task", workflow.getName()), BasicAccountInfo.createMasterSystem(), factory -> {
				try {
					// The first failing action ends the loop, so later actions of the workflow are
					// skipped; the error goes only to the alerter, never to the caller.
					for (AutomationWorkflowAction action : workflowActions) {
						modelClassToIntegrationBeans.get(action.getClass()).test(workflow, action);
					}
				} catch (Throwable t) {
					alerter.error(t);
				}
			});
		} catch (Throwable t) {
			throw new ExpertAutomationServiceException(t);
		}
	}

	public void run(RunWorkflowRequest request) throws ExpertAutomationServiceException {
		try {
			// Matches enabled workflows whose trigger condition is any of the request's
			// conditions.
			List<AutomationWorkflow> workflows = gr.getMultipleByAttribute(AutomationWorkflow.class, null,
					"triggerCondition", request.getTriggerConditions(),
					"enabled", true
			);
			if (workflows.isEmpty()) {
				return;
			}
			for (AutomationWorkflow workflow : workflows) {
				List<AutomationWorkflowAction> workflowActions = getActions(workflow);
				if (workflowActions.isEmpty()) {
					continue;
				}
				// Each workflow gets its own task, so a failing action stops only that workflow's
				// remaining actions. The same request parameters are passed to every action.
				taskExecutorService.queue(Lang.get("services.expert.automation.workflow.task", workflow.getName()), BasicAccountInfo.createMasterSystem(), factory -> {
					try {
						for (AutomationWorkflowAction action : workflowActions) {
							modelClassToIntegrationBeans.get(action.getClass()).run(workflow, action, request.getParameters());
						}
					} catch (Throwable t) {
						alerter.error(t);
					}
				});
			}
		} catch (Throwable t) {
			throw new ExpertAutomationServiceException(t);
		}
	}
}
