package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionItemExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Parent component of all subtypes of the run site recovery action item business logic component. Contains commodities for running and reporting for site recovery action items.
 */
public abstract class AbstractRunSiteRecoveryActionItem {
	// **********************************************************************
	// *************** INNER CLASSES AND INTERFACES DECLARATION *************
	// **********************************************************************

	// **********************************************************************
	// ********************** CONSTANTS AND VARIABLES ***********************
	// **********************************************************************
	// REFERENCED BEANS
	/**
	 * The alerter for this service
	 */
	@Autowired
	@Qualifier(value = "AlerterJobs")
	protected Alerter alerter;

	/**
	 * Service used to report site recovery action item executions.
	 */
	@Autowired
	private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

	// **********************************************************************
	// ********************* PUBLIC METHODS HERE ****************************
	// **********************************************************************
	/**
	 * Runs or resumes a given site recovery action item.
	 *
	 * @param request The request with all the parameters to run the action item.
	 * @return The result of the run.
	 * @throws SiteRecoveryActionExecutionServiceException              if there was a problem changing states on the site recovery action execution.
	 * @throws SiteRecoveryActionItemExecutionServiceException          if there was a problem changing states on the site recovery action item execution.
	 */
	public abstract RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionExecutionServiceException, SiteRecoveryActionItemExecutionServiceException;


	// **********************************************************************
	// ********************* PROTECTED AND PRIVATE METHODS HERE *************
	// **********************************************************************
	/**
	 * Reports the site recovery action item execution as stopped.
	 *
	 * @param request  The site recovery action item execution request.
	 * @throws SiteRecoveryActionItemExecutionServiceException if there was a service exception reporting to the service.
	 */
	void reportStopped(RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionItemExecutionServiceException {
		// Passes no progress, so only the service receives the new state and the request's
		// progress listener is not called.
		report(request, null, SiteRecoveryActionItemExecution.STATE.STOPPED);
	}
	/**
	 * Reports the site recovery action item execution as failed.
	 *
	 * @param request  The site recovery action item execution request.
	 * @throws SiteRecoveryActionItemExecutionServiceException if there was a service exception reporting to the service.
	 */
	void reportFailed(RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionItemExecutionServiceException {
		// As with stopped, no progress is sent and the request's progress listener is not called.
		report(request, null, SiteRecoveryActionItemExecution.STATE.FAILED);
	}

	/**
	 * Reports the site recovery action item execution as succeeded, with full progress.
	 *
	 * @param request  The site recovery action item execution request.
	 * @throws SiteRecoveryActionItemExecutionServiceException if there was a service exception reporting to the service.
	 */
	void reportSucceeded(RunSiteRecoveryActionItemRequest request) throws SiteRecoveryActionItemExecutionServiceException {
		// Sends full progress together with the final state, to both the service and the request's
		// progress listener.
		report(request, CommonConstants.PROGRESS_10000, SiteRecoveryActionItemExecution.STATE.SUCCEEDED);
	}

	/**
	 * Reports STATE and PROGRESS of the execution state to the service, and the progress to the progress listener of the request.
	 *
	 * @param request  the site recovery action item execution request.
	 * @param progress the progress to be reported.
	 * @param state    the state to be reported.
	 * @throws SiteRecoveryActionItemExecutionServiceException if there was an exception when reporting to the service.
	 */
	private void report(RunSiteRecoveryActionItemRequest request, @N Integer progress, @N SiteRecoveryActionItemExecution.STATE state) throws SiteRecoveryActionItemExecutionServiceException {
		// With neither a progress nor a state there is nothing to send, so the service is not
		// called.
		if (progress == null && state == null) {
			// Nothing to do
			return;
		}
		ReportSiteRecoveryActionItemExecutionRequest siteRecoveryActionItemReportRequest = new ReportSiteRecoveryActionItemExecutionRequest().setSiteRecoveryActionItemExecution(request.getSiteRecoveryActionItemExecution())
				.setProgress(progress).setState(state);
		// The service report comes first. If it throws, the progress listener is not notified.
		siteRecoveryActionItemExecutionService.report(siteRecoveryActionItemReportRequest);

		if (progress != null) {
			// Report progress in order to update job progress and refresh
			// activity
			request.getProgressListener().report(progress);
		}
	}

	// **********************************************************************
	// ********************* IMPLEMENT INTERFACES HERE **********************
	// **********************************************************************

	// **********************************************************************
	// ******************************* OVERRIDE HERE ************************
	// **********************************************************************

	// **********************************************************************
	// *********************** HOOK METHODS HERE ****************************
	// **********************************************************************

	// **********************************************************************
	// ******************** METHODS SHARED WITH SUBCLASSES ******************
	// **********************************************************************

	/**
	 * Returns a {@link StopListener} used to listen to stops during the execution of this action.
	 *
	 * @return The stop listener used to listen for stops during the execution of this action.
	 */
	protected StopListener createStopListener(RunSiteRecoveryActionItemRequest request) {
		// Inside the anonymous class, this refers to the listener, so the outer instance is
		// captured to reach isStopped.
		final AbstractRunSiteRecoveryActionItem that = this;

		StopListener stopListener = new DefaultStopListener() {
			@Override
			public boolean isStopped() {
				// Evaluated on every call, so a stop, or leaving the schedule end time limits,
				// after the listener was created is still seen.
				return that.isStopped(request);
			}
		};
		return stopListener;
	}

	/**
	 * Returns if the job run has been stopped, or if the schedule end time is not within its limits.
	 *
	 * @param request The request that contains references to listeners.
	 * @return {@code true} if stopped or the schedule end time is not within its limits, {@code false} otherwise.
	 */
	protected boolean isStopped(RunSiteRecoveryActionItemRequest request) {
		return request.getJobRunContext().isStoppedOrScheduleEndTimeNotInLimits();
	}

}
// EOF
