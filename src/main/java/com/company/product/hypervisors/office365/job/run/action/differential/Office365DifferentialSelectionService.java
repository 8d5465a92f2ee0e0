/*
 * Decides which differential tracking mode and fallback action an Office 365 job run uses, from
 * the request's mode, fallback mode, fallback behaviour and plugin call error history. The
 * requested mode maps one-to-one onto the plugin mode. The fallback behaviour decides whether the
 * fallback applies at once, only after isCbtErrorOnLastCall reports an error on the last call, or
 * only on the last retry. The request and the final decision are both logged through the inherited
 * alerter.
 */
package com.company.product.hypervisors.office365.job.run.action.differential;

import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.company.product.hypervisors.office365.job.run.action.differential.call.Office365GetDifferentialModeRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR;
import com.company.product.services.job.management.core.model.JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE;
import com.company.product.services.job.management.core.model.JobOptions.DIFFERENTIAL_TRACKING_MODE;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class Office365DifferentialSelectionService extends AbstractDifferentialSelectionService {

	@Override
	public GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest sourceRequest) {
		// Throws ClassCastException for any request type other than the Office 365 one.
		Office365GetDifferentialModeRequest request = (Office365GetDifferentialModeRequest) sourceRequest;
		DIFFERENTIAL_TRACKING_MODE requestedMode = request.getRequestedMode();
		DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = request.getRequestedFallbackMode();
		DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = request.getRequestedFallbackBehavior();
		alerter.l7info("office365.services.jobrunner.so.action.diff.requested", requestedMode, requestedFallbackMode, requestedFallbackBehavior, request.toString());
		// A NONE mode returns at once, so the fallback settings and error history are never read.
		// A null mode fails this check and throws NullPointerException at the switch below.
		if (DIFFERENTIAL_TRACKING_MODE.NONE.equals(requestedMode)) {
			alerter.l7info("office365.services.jobrunner.so.action.diff.selected", DIFFERENTIAL_TRACKING_MODE.NONE);
			return GetDifferentialModeResponse.none();
		}

		DIFF_TRACKING_MODE finalMode;
		switch (requestedMode) {
			case HYPERVISOR:
				finalMode = DIFF_TRACKING_MODE.HYPERVISOR;
				break;
			case PROPRIETARY:
				finalMode = DIFF_TRACKING_MODE.PROPRIETARY;
				break;
			default:
				throw new FeatureNotSupportedException("Unknown diff tracking mode selected: " + requestedMode);
		}

		// Defaults are to fail rather than fall back and to keep retries allowed; the branches
		// below only change these two values.
		DIFF_TRACKING_FALLBACK_ACTION finalFallbackAction = DIFF_TRACKING_FALLBACK_ACTION.FAIL;
		boolean doNotRetryAfterPluginJobRun = false;

		List<REASON> errorHistory = request.getPluginCallErrorHistory();
		boolean cbtErrorOnLastCall = isCbtErrorOnLastCall(errorHistory);
		// NONE and IMMEDIATE are handled alike: the fallback applies whatever the error history
		// is, and a NONE fallback mode disables retrying after the plugin run.
		switch (requestedFallbackBehavior) {
			case NONE:
			case IMMEDIATE:
				switch (requestedFallbackMode) {
					case NONE:
						doNotRetryAfterPluginJobRun = true;
						break;
					case PROPRIETARY:
						finalFallbackAction = DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
						break;
					default:
						throw new FeatureNotSupportedException("Not supported diff fallback mode: " + requestedFallbackMode);
				}
				break;
			// NEXT_RETRY makes the same choices only when the last call had the error
			// isCbtErrorOnLastCall detects. For example, a PROPRIETARY fallback after a clean last
			// call keeps FAIL.
			case NEXT_RETRY:
				switch (requestedFallbackMode) {
					case NONE:
						doNotRetryAfterPluginJobRun = cbtErrorOnLastCall;
						break;
					case PROPRIETARY:
						finalFallbackAction = cbtErrorOnLastCall ? DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY : finalFallbackAction;
						break;
					default:
						throw new FeatureNotSupportedException("Not supported diff fallback mode: " + requestedFallbackMode);
				}
				break;
			case LAST_RETRY:
				// On a run that is not the last retry nothing changes, and the fallback mode is
				// not even checked, so an unsupported mode passes here with FAIL and retries
				// allowed.
				if (request.getLastRetry()) {
					switch (requestedFallbackMode) {
						case NONE:
							doNotRetryAfterPluginJobRun = cbtErrorOnLastCall;
							break;
						case PROPRIETARY:
							finalFallbackAction = cbtErrorOnLastCall ? DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY : finalFallbackAction;
							break;
						default:
							throw new FeatureNotSupportedException("Not supported diff fallback mode: " + requestedFallbackMode);
					}
				}
				break;
			default:
				throw new FeatureNotSupportedException("Not supported diff fallback behavior: " + requestedFallbackBehavior);
		}
		// The third argument is always false here. For example, HYPERVISOR with IMMEDIATE
		// behaviour and a NONE fallback mode gives mode HYPERVISOR, action FAIL, and no retry
		// after the plugin run.
		GetDifferentialModeResponse response = new GetDifferentialModeResponse(finalMode, finalFallbackAction, false, doNotRetryAfterPluginJobRun);
		alerter.l7info("office365.services.jobrunner.so.action.diff.selected", response.toString());
		return response;
	}

}
