package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.RunnerThreadManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stops a list of jobs. For each job we create a site recovery action item execution. The results of the job are reported to this site recovery item action. The jobs are
 * stopped by using the job execution service.
 *
 */
@Component
public class RunSiteRecoveryStopJobsAction extends AbstractRunSiteRecoveryAction {
	// **********************************************************************
	// *************** INNER CLASSES AND INTERFACES DECLARATION *************
	// **********************************************************************

	// **********************************************************************
	// ********************** CONSTANTS AND VARIABLES ***********************
	// **********************************************************************
	/**
	 * Number of milliseconds between checks of the job status. This is used to report progress periodically and also to check periodically if the job is finished.
	 */
	private static final int WAITING_TIME_TO_CHECK_JOB_STATUS = 5000;

	/**
	 * This is the progress we increase periodically (each WAITING_TIME_TO_CHECK_JOB_STATUS ms in this case)
	 */
	private static final int INCREMENT_PROGRESS = 200;

	// REFERENCED BEANS
	/**
	 * The job execution service
	 */
	@Autowired
	private JobExecutionService jobExecutionService;
	// **********************************************************************
	// ********************* PUBLIC METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ********************* PROTECTED AND PRIVATE METHODS HERE *************
	// **********************************************************************
	// **********************************************************************
	// ********************* IMPLEMENT INTERFACES HERE **********************
	// **********************************************************************

	// **********************************************************************
	// ******************************* OVERRIDE HERE ************************
	// **********************************************************************
	@Override
	public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
		// Counts the waiting threads started below. The finally block waits on it, so run returns
		// only after every started wait has finished.
		RunnerThreadManager runnerThreadManager = new RunnerThreadManager();
		try {
			SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails = request.getSiteRecoveryActionWithDetails().getSiteRecoveryRunStopJobActionDetails();
			// Stop jobs that must be stopped
			ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);
			// The ids come from the same job list that is iterated below, so each job id passed to
			// the item listeners has an entry in the calculator.
			List<Long> jobIdList = siteRecoveryRunStopJobActionDetails.getJobs().stream().map(Job::getId).collect(Collectors.toList());
			ProgressCalculator progressCalculator = new ProgressCalculator(jobIdList, actionExecutionPl);

			String actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(request.getSiteRecoveryActionWithDetails());
			String stopReason = Lang.get("services.jobrunner.job.action.site.recovery.action.stop.job.reason");

			/* Iterate over each job and start the stop operation (in many cases this has to wait so it is done in diferent threads so all wait in parallel) */
			for (Job job : siteRecoveryRunStopJobActionDetails.getJobs()) {
				alerter.l7info("services.jobrunner.job.action.site.recovery.action.stop.job.starting", job.getName());
				String jobVid = InventoryTypeService.toVid(job);

				SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;
				try {
					siteRecoveryActionItemExecution = createSiteRecoveryActionItemExecution(request.getSiteRecoveryActionExecution(), jobVid, job.getName());
				} catch (SiteRecoveryActionItemExecutionServiceException e) {
					alerter.error(e);
					// Ends the loop. This job and every later job get no item execution, but
					// threads already started are still waited for in the finally block.
					break;
				}

				try {
					ProgressListener actionItemExecutionPl = createActionItemExecutionProgressListener(job.getId(), siteRecoveryActionItemExecution, progressCalculator);

					// Once the run is stopped, each remaining job is reported as stopped without
					// being touched.
					if (isStopped(request)) {
						// Stopped
						reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
						continue;
					}

					// Check if the job is running or not.
					if (jobExecutionService.isRunningNow(job)) {
						try {
							// If the stop request fails, only this item is marked failed. No
							// waiting thread is started for it, and the loop moves on.
							jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.SITE_RECOVERY_STOP_JOB_ACTION, stopReason);
						} catch (JobExecutionServiceException e) {
							alerter.error(e);
							reportFailed(siteRecoveryActionItemExecution, actionItemExecutionPl);
							continue;
						}
					} else {
						// No stop is sent here, but the waiting thread is still started. Its first
						// check, one interval later, reports success.
						alerter.l7info("services.jobrunner.job.action.site.recovery.action.stop.job.already.stopped", job.getName());
					}

					// Each job waits in its own thread, so slow stops overlap instead of adding
					// up.
					Runnable runnable = () -> runAsService.runAsNoException(() -> {
						try {
							// Wait for the job to be stopped and check if job
							// is stopped periodically
							int currentProgress = 0;
							do {
								// The sleep comes before the first check, so even a job that is
								// already stopped is reported only after 5 s.
								Thread.sleep(WAITING_TIME_TO_CHECK_JOB_STATUS);

								// At 200 per 5 s, the item reaches the 9999 cap after 50 checks,
								// about 250 s. Only reportSucceeded takes it to full progress.
								currentProgress += INCREMENT_PROGRESS;
								if (currentProgress >= CommonConstants.PROGRESS_10000) {
									// Never reach 100%
									currentProgress = CommonConstants.PROGRESS_10000 - 1;
								}

								// Report activity and progress
								actionItemExecutionPl.report(currentProgress);

								// A finished job is reported as succeeded even if the run was
								// stopped during the same interval.
								if (!jobExecutionService.isRunningNow(job)) {
									// The job is stopped. Report success and
									// finish
									reportSucceeded(siteRecoveryActionItemExecution, actionItemExecutionPl);
									return;
								}
								if (isStopped(request)) {
									// Stopped
									reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
									return;
								}
							} while (true);
						} catch (Throwable e) {
							// Any throwable, including an interrupted sleep, ends the wait with
							// the item marked failed.
							alerter.error(e);
							reportFailed(siteRecoveryActionItemExecution, actionItemExecutionPl);
						} finally {
							// This must run on every exit path, or waitForRunners would never
							// return.
							runnerThreadManager.removeRunner();
						}
					}, request.getJobRunContext().getAccountInfo());
					Thread t = new Thread(runnable);
					// StringUtils.left keeps at most the first 20 characters of the action name
					// for the thread name.
					t.setName(Lang.get("services.jobrunner.job.action.site.recovery.action.stop.job.wait.thread.name", job.getId(), StringUtils.left(actionNameWithPosition, 20), job.getName()));
					// Registered before start, so the thread's removeRunner can never come before
					// its addRunner.
					runnerThreadManager.addRunner();
					t.start();
				} catch (SiteRecoveryActionItemExecutionServiceException e) {
					// Reached when creating the item listener or reporting on the item throws. The
					// item is marked failed and the next job is processed.
					alerter.error(e);
					if (siteRecoveryActionItemExecution != null) {
						reportFailedNoException(siteRecoveryActionItemExecution);
					}
				}
			}

		} finally {
			// Wait for all of the threads that we've created in this method
			runnerThreadManager.waitForRunners();
		}

		// Handle the state based on the items executed
		return handleActionItemResults(request);
	}


	// **********************************************************************
	// *********************** HOOK METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ******************** METHODS SHARED WITH SUBCLASSES ******************
	// **********************************************************************

}
// EOF
