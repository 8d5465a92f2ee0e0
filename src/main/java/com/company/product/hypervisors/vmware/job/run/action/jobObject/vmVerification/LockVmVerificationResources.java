/*
 * VMware version of the resource-lock action for VM verification. It skips templates and targets
 * whose license state says free, and otherwise delegates to doLocking.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.skipped;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.AbstractLockVmVerificationResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(LockVmVerificationResources.BEAN_NAME)
@Scope("prototype")
public class LockVmVerificationResources extends AbstractLockVmVerificationResources {
	public static final String BEAN_NAME = "VmwareLockVmVerificationResources";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		JobObjectRunContext jobObjectRunContext = request.getContext();
		Identifiable srcInfo = jobObjectRunContext.getSrcInfo();

		if (skipForVmTemplate(srcInfo)) {
			return skipped();
		}

		TargetHostLicenseState licenseState = jobObjectRunContext.getActionState(TargetHostLicenseState.class);
		// A missing license state does not skip. Locking goes ahead as for a licensed host.
		if (null != licenseState && licenseState.getFree()) {
			return skipped();
		}

		// This point is reached only when the VM is not a template and the target is not known to
		// be on a free license.
		return doLocking(jobObjectRunContext);
	}
}
