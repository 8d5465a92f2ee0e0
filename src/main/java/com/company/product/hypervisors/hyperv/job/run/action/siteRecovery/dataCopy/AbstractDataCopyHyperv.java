/*
 * Base for Hyper-V site recovery data copy actions. It injects a QuiescingService for subclasses
 * and adds a shared check that turns off retry after a differential tracking error when the
 * differential mode result asks for it.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDataCopyHyperv extends AbstractDataCopy {

	@Autowired
	protected QuiescingService quiescingService;

	protected void prohibitRetryOnDifferentialError(
			final RunSiteRecoveryActionItemContext context,
			final RunDataCopyResponse response) {

		final GetDifferentialModeResponse differentialModeResponse =
				context.getActionState(GetDifferentialModeResponse.class);
		// Expects a GetDifferentialModeResponse already stored in the action item context. Only
		// when its do-not-retry flag is set is the data copy response marked as not retryable.
		if (differentialModeResponse.isDoNotRetryAfterRun()) {
			alerter.l7info("hyperv.services.jobrunner.site.recovery.action.data.copy.rct.fail");
			response.setRetry(false);
		}
	}
}
