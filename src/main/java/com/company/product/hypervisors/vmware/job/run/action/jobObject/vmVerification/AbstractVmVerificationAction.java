/*
 * Base for the verification actions that check a VMware VM by waiting for its guest tools and then
 * recording the outcome on the job execution step. verifyVm reads the RTO, delay and verification
 * type from the job options and passes the first two to waitForTools. It maps each tools result to
 * a verification state, raising an alarm event for a timeout or for tools that are not running.
 * Subclasses open the vSphere session, build the VM handle, call verifyVm and close the session
 * themselves.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import static com.company.product.services.job.executionStep.model.JobExecutionStep.VERIFICATION_STATE.FAILED;
import static com.company.product.services.job.executionStep.model.JobExecutionStep.VERIFICATION_STATE.SKIPPED;
import static com.company.product.services.job.executionStep.model.JobExecutionStep.VERIFICATION_STATE.STOPPED;
import static com.company.product.services.job.executionStep.model.JobExecutionStep.VERIFICATION_STATE.SUCCEEDED;

import com.company.product.hypervisors.vmware.job.run.action.vmVerification.VmVerificationService;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError144;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction {
	@Autowired
	protected VmVerificationService vmVerificationService;
	@Autowired
	protected JobExecutionStepService jobExecutionStepService;

	/**
	 * The VM handle must belong to a session that is still open for the whole wait. The step's job
	 * goes through gr.reattach before its options are read.
	 */
	protected void verifyVm(VirtualMachine vmwareVm, Identifiable srcInfo, JobExecutionStep step, ProgressListener progressListener) throws Exception {
		Job job = gr.reattach(step.getJob());
		Integer rto = job.getJobOptions().getVmVerificationRto();
		Integer delay = job.getJobOptions().getVmVerificationDelay();
		JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();

		WaitForToolsResponse waitForToolsResponse = vmVerificationService.waitForTools(progressListener, vmwareVm, rto, delay);
		switch (waitForToolsResponse.getResult()) {
			case STOPPED:
				// A STOPPED wait records the STOPPED state without any alarm, unlike the two
				// failure cases below.
				jobExecutionStepService.updateVerificationState(step, STOPPED);
				break;
			case TIMEOUT: {
				// When the tools do not answer within the wait, EventError145 is raised before the
				// step is marked FAILED.
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
				markVerificationFailed(step);
				break;
			}
			case NOT_RUNNING: {
				// The event names the tools through a localized string and carries the
				// verification type.
				String integrationSoftwareName = Lang.get("vmware.services.jobrunner.job.action.sv.tools");
				EventError144 event = new EventError144(job, integrationSoftwareName, srcInfo, describe(job), type);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				markVerificationFailed(step);
				break;
			}
			case RUNNING:
				// Only screenshot verification takes a screenshot, and its path is stored before
				// SUCCEEDED. If makeScreenshot throws, success is never recorded and the exception
				// reaches the caller.
				if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
					File file = vmVerificationService.makeScreenshot(vmwareVm);
					jobExecutionStepService.updateScreenshotPath(step, file);
				}

				jobExecutionStepService.updateVerificationState(step, SUCCEEDED);
				break;
			default:
				// Any other result throws, and each caller's catch block turns that into a FAILED
				// step.
				throw new FeatureNotSupportedException("unsupported result " + waitForToolsResponse.getResult());
		}
	}

	/**
	 * Shared by verifyVm and by the subclasses' error paths.
	 */
	protected void markVerificationFailed(JobExecutionStep step) {
		jobExecutionStepService.updateVerificationState(step, FAILED);
	}

	/**
	 * Used when verification cannot take place, so the step still ends in a recorded state.
	 */
	protected void markVerificationSkipped(JobExecutionStep step) {
		jobExecutionStepService.updateVerificationState(step, SKIPPED);
	}
}
