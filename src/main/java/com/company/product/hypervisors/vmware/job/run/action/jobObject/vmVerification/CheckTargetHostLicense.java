/*
 * Determines whether the host at the job's verification target has a free ESX license. It stores
 * the answer as a TargetHostLicenseState in the run context. BackupVmVerification and
 * LockVmVerificationResources read that state and skip their work when it says free. This action
 * itself still succeeds on a free license, but it raises EventError147 first. On any error it
 * records no state, and later actions then proceed as if the host were licensed.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.failed;
import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.skipped;
import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.succeeded;

import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError147;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CheckTargetHostLicense.BEAN_NAME)
@Scope("prototype")
public class CheckTargetHostLicense extends AbstractJobObjectAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "VmwareCheckTargetHostLicense";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();

			Job job = jobObjectRunContext.getJob();
			Identifiable srcInfo = jobObjectRunContext.getSrcInfo();

			// A template gets no license state, so the downstream actions see null and do not skip
			// on license grounds.
			if (skipForVmTemplate(srcInfo)) {
				return skipped();
			}

			final SourceObject sourceObject = jobObjectRunContext.getSourceObject();

			// The inventory lookup in isFreeLicense runs inside gr.readAndReturn.
			Boolean isFree = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) isFreeLicense(sourceObject);
				}
			});

			// The alarm is raised only for a free license. The run continues either way.
			if (isFree) {
				JobTypeDescriptor descriptor = eventRenderingService.describe(this.getActivityType(), job.getHvType());
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError147(job, srcInfo, descriptor, job.getJobOptions().getVmVerificationType()));
			}

			// Added for both answers, so a present state always reflects an actual check.
			jobObjectRunContext.addActionState(new TargetHostLicenseState(isFree));
		} catch (Throwable t) {
			alerter.error(t);
			// Retry is turned off for this failure, and no license state has been added at this
			// point.
			return failed(t).setCanRetry(false);
		}

		return succeeded();
	}

	/**
	 * The source object goes through gr.reattach first, and its job supplies the verification
	 * target vid. The target is cast to DiscoveryItemAware to reach its license editions, which
	 * hasEsxFreeLicense then checks.
	 */
	private Boolean isFreeLicense(SourceObject sourceObject) {
		sourceObject = gr.reattach(sourceObject);
		Job job = sourceObject.getJob();
		String targetLuVid = job.getJobOptions().getVmVerificationTargetVid();

		DatacenterAware targetLu = InventoryUtils.getExisting(gr, targetLuVid);
		VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
		return VmwareUtils.hasEsxFreeLicense(targetDi.getLicenseEditions());
	}
}
