/*
 * Verifies the VM that a flash-boot job runs from a backup-object source. It looks up the target
 * VM by the source object's target vid, opens a vSphere session for its host and calls verifyVm.
 * The progress listener is stored in a field so that post can stop the wait when a DISCARD message
 * arrives. The method returns succeeded even when verification fails; the outcome is carried only
 * by the step's verification state.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.succeeded;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError147;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope("prototype")
public class FlashBootVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "VmwareFlashBootVmVerification";

	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
	/**
	 * Checked against the reattached source object before any lookup.
	 */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

	/**
	 * Set in run and read in post. Spring creates a new instance of a prototype-scoped bean for
	 * each lookup, so each instance has its own listener.
	 */
	private ProgressListener progressListener;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		final JobObjectRunContext jobObjectRunContext = request.getContext();
		JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
		Job job = jobObjectRunContext.getJob();

		// Declared outside the try so the catch block can tell whether the VM lookup succeeded.
		VirtualMachine vm = null;
		ServiceInstance si = null;

		try {
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

			vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
			VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
			alerter.l7info("vmware.service.flash.boot.vm.verification.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());
			si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());

			// Fully qualified because the name VirtualMachine already refers to the discovery
			// model class here.
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
			// Assigned before verifyVm so that a DISCARD arriving during the tools wait finds the
			// listener to stop.
			progressListener = request.getJobObjectRunListener().getProgressListener();

			verifyVm(vmwareVm, vm, step, progressListener);

		} catch (Throwable t) {
			alerter.error(t);

			// The event needs the resolved VM, so no alarm is possible when the failure came
			// before or during the lookup.
			if (null != vm) {
				Throwable cause = Utils.getRootCause(t);
				// Checks the root cause rather than the outer throwable, so a RestrictedVersion
				// wrapped in other exceptions still raises EventError147.
				if (cause instanceof RestrictedVersion) {
					alerter.alarmError(EventConstants.SOURCE.JOB, new EventError147(job, vm, eventRenderingService.describe(this.activity, job.getHvType()), job.getJobOptions().getVmVerificationType()));
				}
			}
			markVerificationFailed(step);

		} finally {
			if (null != si)
				si.close();
		}

		// Reached after failures too; FAILED has already been written to the step.
		return succeeded();
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 5;
	}

	@Override
	public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
		// Other messages are ignored. The null check covers a DISCARD that arrives before run has
		// assigned the listener.
		if (message == CommonConstants.JOB_MESSAGE.DISCARD) {
			if (progressListener != null) {
				progressListener.stop();
			}
		}
	}
}
