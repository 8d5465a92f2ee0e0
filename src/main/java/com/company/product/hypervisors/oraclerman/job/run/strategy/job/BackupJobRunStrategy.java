/*
 * Registers the run strategy for Oracle RMAN backup jobs and supplies the ordered actions the job
 * runner executes for them. The main-run list locks the job, creates execution steps, declares the
 * job state, runs the local executable and then runs the execution steps. The post-run list visits
 * the shared actions in roughly reverse order. It handles the local executable and the job state
 * first, then sends the report and runs RunIctAfterJobRun, releases LockJob's post-run step, and
 * ends with ApplyMergeJobSlot. The three actions created once are the same objects in both lists,
 * so their main-run and post-run steps share one instance.
 */
package com.company.product.hypervisors.oraclerman.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("OracleRmanBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {	
	/**
	 * This registers the container bean looked up by beanName, rather than this, under the BACKUP
	 * job type and the ORACLERMAN hypervisor type.
	 */
	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.ORACLERMAN, (JobRunStrategy)beanFactory.getBean(beanName));
	}

	@Override
	public GetJobActionsResponse getJobActions(JobRunContext context) {
		// Every action in both lists is created with the BACKUP activity.
		EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

		// These are created once and reused, so the main and post-run phases call the same
		// instance. The other actions appear in only one list and are created inline.
		JobAction lockJob = create(type, "LockJob");
		JobAction declareJobState = create(type, "DeclareJobState");
		JobAction runLocalExecutable = create(type, "RunLocalExecutable");

		// Each cast requires the action to implement SupportsMainRun or SupportsPostRun. Otherwise
		// the cast fails with a ClassCastException when this method builds the response.
		return new GetJobActionsResponse(
				CollectionUtils.arl(
						(SupportsMainRun) lockJob,
						(SupportsMainRun) create(type, "CreateExecutionSteps"),
						(SupportsMainRun) declareJobState,
						(SupportsMainRun) runLocalExecutable,
						(SupportsMainRun) create(type, "RunExecutionSteps")
				),
				CollectionUtils.arl(
						(SupportsPostRun) runLocalExecutable,
						(SupportsPostRun) declareJobState,
						(SupportsPostRun) create(type, "SendJobReport"),
						(SupportsPostRun) create(type, "RunIctAfterJobRun"),
						(SupportsPostRun) lockJob,
						(SupportsPostRun) create(type, "ApplyMergeJobSlot")
				));
	}
}
