/*
 * Verifies the VM that an earlier data-copy action created on the verification target, for backup
 * and backup-copy jobs. It skips VM templates. It also skips, marking the step SKIPPED, when the
 * run context holds no VmVerificationDataCopyState or when a TargetHostLicenseState says the
 * target has a free license. Otherwise it resolves the target host from the job's verification
 * target vid and builds the VM handle from the identifier stored in the data-copy state. It then
 * hands that handle to verifyVm. The vSphere session is closed in the finally block on every path
 * that opened it.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.failed;
import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.skipped;
import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.succeeded;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "VmwareBackupVmVerification";
	/**
	 * Checked inside the try block, so an unsupported job type ends as a FAILED step and a failed
	 * response rather than an uncaught exception.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		final JobObjectRunContext jobObjectRunContext = request.getContext();
		Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
		JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

		// A template skip leaves the step state untouched, unlike the two skips below.
		if (skipForVmTemplate(srcInfo)) {
			return skipped();
		}

		// Without the data-copy state there is no created VM identifier to verify.
		if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
			markVerificationSkipped(step);
			return skipped();
		}

		TargetHostLicenseState licenseState = jobObjectRunContext.getActionState(TargetHostLicenseState.class);
		// A null state means no license result was recorded, and verification goes ahead as for a
		// licensed host.
		if (null != licenseState && licenseState.getFree()) {
			markVerificationSkipped(step);
			return skipped();
		}

		ServiceInstance si = null;
		try {
			assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);

			final VmVerificationDataCopyState vmVerificationDataCopyState = jobObjectRunContext.getActionState(VmVerificationDataCopyState.class);
			// Builds the VM info inside gr.readAndReturn. The VM id comes from the data-copy state
			// and the host info from the target's discovery item.
			final VmwareVmInfo vmInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					final Job job = gr.reattach(jobObjectRunContext.getJob());
					String targetLuVid = job.getJobOptions().getVmVerificationTargetVid();

					DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetLuVid);
					VmwareDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
					String morId = vmVerificationDataCopyState.getCreatedVirtualMachineIdentifier();
					VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);
					return (T) new VmwareVmInfo(morId, hostInfo);
				}
			});
			alerter.l7info("vmware.backup.vm.verification.proxy.transporter.info", vmInfo.getHostInfo().getProxyHostInfo());
			// The session is opened only after the VM info has resolved, so a lookup failure
			// leaves si null and the finally block has nothing to close.
			si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
			VirtualMachine vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);

			// A timeout or tools that are not running set FAILED on the step but throw nothing, so
			// the method still returns succeeded. Only a thrown exception produces the failed
			// response.
			verifyVm(vmwareVm, srcInfo, step, request.getJobObjectRunListener().getProgressListener());

		} catch (Throwable t) {
			alerter.error(t);
			markVerificationFailed(step);
			return failed();
		} finally {
			if (null != si)
				si.close();
		}

		return succeeded();
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// Returns the same weight, 5, as the flash-boot and replication verification actions.
		return 5;
	}
}
