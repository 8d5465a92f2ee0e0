/*
 * Registers the run strategy for Oracle RMAN database recovery jobs, and lists the actions the
 * runner executes for them under the RECOVER_BACKUP activity. The main-run order is the same as
 * for backup jobs, and RunExecutionSteps comes last. The post-run list is shorter than the backup
 * one. After handling the local executable and the job state, it only sends the job report and
 * then runs LockJob's post-run step, with no RunIctAfterJobRun or ApplyMergeJobSlot.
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

@Component("OracleRmanRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {
	@PostConstruct
	private void init() {
		// This job type is the only one accepted by OracleRmanRecoveryDataCopy's supported-type
		// check.
		jobRunnerService.register(Job.TYPE.RECOVERY_ORACLE_DATABASE, CommonConstants.HvType.ORACLERMAN, (JobRunStrategy)beanFactory.getBean(beanName));
	}

	@Override
	public GetJobActionsResponse getJobActions(JobRunContext context) {
		EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

		// These actions are shared between both lists, so each post-run step runs on the same
		// instance as its main-run step.
		JobAction lockJob = create(type, "LockJob");
		JobAction declareJobState = create(type, "DeclareJobState");
		JobAction runLocalExecutable = create(type, "RunLocalExecutable");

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
						(SupportsPostRun) lockJob
				));
	}
}
