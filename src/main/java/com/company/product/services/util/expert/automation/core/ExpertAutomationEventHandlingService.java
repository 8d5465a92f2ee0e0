/*
 * Turns job execution outcome events into automation runs. Each of the three handlers builds a
 * request from two trigger conditions and a parameter map, then hands it to
 * ExpertAutomationService.run. The parameter map is read from the stored Job, the JobExecution and
 * its summary. Failures are reported to the main alerter instead of propagating back into event
 * delivery.
 */
package com.company.product.services.util.expert.automation.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants.PARAMETER;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants.TRIGGER_CONDITION;
import com.company.product.services.util.expert.automation.core.call.ActionParameters;
import com.company.product.services.util.expert.automation.core.call.RunWorkflowRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExpertAutomationEventHandlingService {
	@Autowired
	private ExpertAutomationService expertAutomationService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@PostConstruct
	private void init() {
		// Registers this instance's @EventListener methods with the main alerter; the handlers
		// below rely on this registration to receive events.
		alerter.addListenersForInstance(this);
	}

	@EventListener
	public void onJobExecutionStoppedEvent(JobExecutionStoppedEvent event) {
		try {
			// JOB_FINISHED is always included alongside the specific outcome, so a workflow set to
			// JOB_FINISHED matches stopped, failed and succeeded jobs alike.
			RunWorkflowRequest request = new RunWorkflowRequest().setTriggerConditions(new TRIGGER_CONDITION[] { TRIGGER_CONDITION.JOB_FINISHED,
					TRIGGER_CONDITION.JOB_STOPPED }).setParameters(createJobParameters(event.getJobInfo()));
			expertAutomationService.run(request);
		} catch (Throwable e) {
			// Any error, including one from loading the job or queueing workflows, is only
			// reported here.
			alerter.error(e);
		}
	}

	@EventListener
	public void onJobExecutionFailedEvent(JobExecutionFailedEvent event) {
		try {
			RunWorkflowRequest request = new RunWorkflowRequest().setTriggerConditions(new TRIGGER_CONDITION[] { TRIGGER_CONDITION.JOB_FINISHED,
					TRIGGER_CONDITION.JOB_FAILED }).setParameters(createJobParameters(event.getJobInfo()));
			expertAutomationService.run(request);
		} catch (Throwable e) {
			alerter.error(e);
		}
	}

	@EventListener
	public void onJobExecutionSucceededEvent(JobExecutionSucceededEvent event) {
		try {
			RunWorkflowRequest request = new RunWorkflowRequest().setTriggerConditions(new TRIGGER_CONDITION[] { TRIGGER_CONDITION.JOB_FINISHED,
					TRIGGER_CONDITION.JOB_SUCCEEDED }).setParameters(createJobParameters(event.getJobInfo()));
			expertAutomationService.run(request);
		} catch (Throwable e) {
			alerter.error(e);
		}
	}

	/**
	 * The lookups run inside the gr.read callback, and the mapping is filled from within it. If
	 * the job or execution cannot be read, the exception propagates to the handler's catch. The
	 * mapping is keyed by PARAMETER, which is what the resolver later looks up.
	 */
	private ActionParameters createJobParameters(EventJobInfo jobInfo) throws Exception {
		ActionParameters parameters = new ActionParameters();
		gr.read(() -> {
			Job job = gr.get(Job.class, jobInfo.getJobId());
			JobExecution jobExecution = gr.get(JobExecution.class, jobInfo.getJobExecutionId());
			JobExecutionSummary summary = jobExecution.getSummary();
			// Duration is divided by 1000 before it is stored. The other values are mapped as
			// returned, and the tenant identifier comes from the current multitenancy context.
			parameters.setMapping(CollectionUtils.map(PARAMETER.TENANT_UUID, MultitenancyInfoService.getTenantIdentifier(),
					PARAMETER.JOB_ID, jobInfo.getJobId(),
					PARAMETER.JOB_NAME, job.getName(),
					PARAMETER.JOB_STATE, jobExecution.getState(),
					PARAMETER.JOB_DURATION, summary.getDuration() / 1000,
					PARAMETER.JOB_TRANSFERRED, summary.getDataTransferred(),
					PARAMETER.JOB_SPEED, summary.getSpeed()));
		});
		return parameters;
	}
}
