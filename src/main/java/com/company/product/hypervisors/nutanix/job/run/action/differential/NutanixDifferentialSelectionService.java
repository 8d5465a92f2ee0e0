/*
 * Chooses the changed-data tracking mode and fallback strategy for one Nutanix replication run in
 * three stages. The requested mode is first reduced to what the licences allow. A hypervisor-based
 * choice is then revisited when the source VM lacks CBT support, where the requested fallback mode
 * either fails the run with an alarm or drops to proprietary or none. Finally the fallback action
 * and a no-retry flag are derived from the fallback behaviour, whether the target exists, whether
 * this is the last retry and the plugin call error history, and everything is returned in one
 * GetDifferentialModeResponse.
 */
package com.company.product.hypervisors.nutanix.job.run.action.differential;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.differential.call.NutanixGetDifferentialModeRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError25;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Service that decides, which diff tracking to use for replication job based on selection from GUI and capabilities of target and source object.
 *
 */
@Service
public class NutanixDifferentialSelectionService extends AbstractDifferentialSelectionService {

	@Override
	public GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest sourceRequest) {
		// Only NutanixGetDifferentialModeRequest is accepted; any other request type fails this
		// cast with ClassCastException.
		NutanixGetDifferentialModeRequest request = (NutanixGetDifferentialModeRequest) sourceRequest;
		Job job = request.getJob();
		EventConstants.ACTIVITY activity = request.getActivity();
		CommonConstants.HvType hvType = request.getHvType();
		JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = request.getRequestedMode();
		JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = request.getRequestedFallbackMode();
		JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = request.getRequestedFallbackBehavior();
		// The source VM must be a Nutanix VirtualMachine because its CBT support is checked below.
		VirtualMachine sourceVm = (VirtualMachine) request.getSourceVm();
		this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.requested", requestedMode, requestedFallbackMode, requestedFallbackBehavior, request.toString());
		// Is changed data tracking requested?
		if (JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE.equals(requestedMode)) {
			// A NONE request returns here, before any licence lookup or CBT check.
			this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.selected", JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE);
			return GetDifferentialModeResponse.none();
		}
		// Hypervisor tracking depends on the CBT licence property and proprietary tracking on the
		// differential data transfer property; both results are reused by the CBT fallback below.
		boolean isHypervisorLicensed = this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_CBT, true);
		boolean isProprietaryLicensed = this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_DIFFERENTIAL_DATA_TRANSFER, true);
		//Select desired mode
		JobConstants.DIFF_TRACKING_MODE finalMode;
		switch (requestedMode) {
			// An unlicensed hypervisor mode degrades to proprietary when that is licensed,
			// otherwise to none.
			case HYPERVISOR:
				if (isHypervisorLicensed) {
					finalMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR;
				} else {
					this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.no.hypervisor");
					finalMode = isProprietaryLicensed ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY : JobConstants.DIFF_TRACKING_MODE.NONE;
				}
				break;
			// Double check needs both licences; with only one, that one is used: hypervisor
			// licensed alone gives HYPERVISOR, proprietary alone gives PROPRIETARY, neither gives
			// NONE.
			case DOUBLE_CHECK:
				if (isHypervisorLicensed && isProprietaryLicensed) {
					finalMode = JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
				} else {
					//default fallback
					this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.no.double.checked");
					finalMode = isHypervisorLicensed ? JobConstants.DIFF_TRACKING_MODE.HYPERVISOR : isProprietaryLicensed ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY : JobConstants.DIFF_TRACKING_MODE.NONE;
				}
				break;
			case PROPRIETARY:
				if (isProprietaryLicensed) {
					finalMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
				} else {
					this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.no.proprietary");
					finalMode = JobConstants.DIFF_TRACKING_MODE.NONE;
				}
				break;
			// Any other requested mode is rejected with FeatureNotSupportedException.
			default:
				throw new FeatureNotSupportedException("unknown diff tracking mode selected");
		}
		//In case the hypervisor diff tracking has been selected and is not supported fallback
		if (!JobConstants.DIFF_TRACKING_MODE.NONE.equals(finalMode)) {
			//hypervisor diff tracking selected, but the source VM does not support CBT
			if (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalMode) || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode)) {
				// Only HYPERVISOR and DOUBLE_CHECK reach this check; the VM's CBT support decides
				// whether the requested fallback mode is applied.
				if (!sourceVm.supportsCbt()) {
					this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.not.supported");
					// A fallback mode other than the three listed leaves finalMode unchanged even
					// though CBT is unsupported.
					switch (requestedFallbackMode) {
						case NONE:
							// We want to fail...
							this.alarm(new EventError125(job, sourceVm, Lang.get("notification.hint.nutanix.cbt"), describe(activity, hvType)));
							// After the alarm the method returns a failed response at once, so
							// none of the fallback strategy below is computed.
							return (GetDifferentialModeResponse) new GetDifferentialModeResponse().failed(Lang.get("nutanix.services.jobrunner.so.action.diff.not.supported.fail"));
						case PROPRIETARY:
						// RESET_HYPERVISOR is handled exactly like PROPRIETARY here: proprietary
						// with an EventError25 notification if licensed, otherwise none with no
						// notification.
						case RESET_HYPERVISOR:
							// Do we fallback?
							if (isProprietaryLicensed) {
								finalMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
								this.notification(new EventError25(job, sourceVm, Lang.get("notification.hint.nutanix.cbt"), describe(activity, hvType)));
							} else {
								finalMode = JobConstants.DIFF_TRACKING_MODE.NONE;
							}
							break;
					}
				}
			}
		}
		//Select desired strategy
		JobConstants.DIFF_TRACKING_FALLBACK_ACTION finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL;
		boolean resetHypervisorBeforeRun = false;
		// The strategy flags matter only when the final mode still uses the hypervisor; with
		// PROPRIETARY or NONE the action stays FAIL and the flags stay false. Example: HYPERVISOR
		// requested with only proprietary licensed gives PROPRIETARY and skips the whole strategy
		// block.
		boolean fallbackOptionRequired = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode) || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalMode);
		boolean doNotRetryAfterPluginJobRun = false;
		// The error history is read only in the behaviour branch below, to learn whether the last
		// plugin call failed on CBT.
		List<ExtendedCallResult.REASON> errorHistory = request.getPluginCallErrorHistory();
		// If we have the hypervisor changed data tracking selected and the first replication has not been done yet...
		if (fallbackOptionRequired && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode) && !request.isTargetExists()) {
			// This is the first run, we don't want to fail...
			finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
			// Only pure HYPERVISOR with no existing target takes this override; DOUBLE_CHECK on a
			// run without a target goes through the behaviour switch instead.
			this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.override", finalFallbackAction, finalMode);
		} else
		//if diff tracking is required and it is not first job run
		if (fallbackOptionRequired) {
			//validates what was the last error
			boolean cbtErrorOnLastCall = isCbtErrorOnLastCall(errorHistory);
			//switch behavior in case of hypervisor failure (switched selection, unsupported etc.)
			switch (requestedFallbackBehavior) {
				// Immediate behaviour ignores the error history: NONE forbids retry after the
				// plugin run, PROPRIETARY sets the proprietary fallback action, and any other
				// fallback mode, RESET_HYPERVISOR included, throws.
				case IMMEDIATE:
					switch (requestedFallbackMode) {
						case NONE:
							doNotRetryAfterPluginJobRun = true; // No retry possible, fail immediately
							break;
						case PROPRIETARY:
							finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY; // We don't want to fail...
							break;
						default:
							throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
					}
					break;
				// Next-retry behaviour acts only when the last call ended in a CBT error; without
				// one, the action stays FAIL and retry stays allowed. Example: PROPRIETARY
				// fallback plus a CBT error gives action PROPRIETARY.
				case NEXT_RETRY:
					switch (requestedFallbackMode) {
						case NONE:
							if (cbtErrorOnLastCall) {
								doNotRetryAfterPluginJobRun = true; // We don't want to retry immediately
							}
							break;
						case PROPRIETARY:
							if (cbtErrorOnLastCall) {
								finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY; // We want to retry as proprietary
							}
							break;
						default:
							throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
					}
					break;
				case LAST_RETRY:
					// Same rules as next-retry, but applied only on the request's last retry;
					// earlier attempts keep the defaults and do not check the fallback mode.
					if (request.getLastRetry()) {
						switch (requestedFallbackMode) {
							case NONE:
								if (cbtErrorOnLastCall) {
									doNotRetryAfterPluginJobRun = true; // We don't want to retry immediately
								}
								break;
							case PROPRIETARY:
								if (cbtErrorOnLastCall) {
									finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY; // We want to retry as proprietary
								}
								break;
							default:
								throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
						}
					}
					break;
				default:
					throw new FeatureNotSupportedException("not supported diff fallback behavior: " + requestedFallbackBehavior);
			}
		}
		// The response combines the chosen mode, the fallback action and both flags, and is logged
		// before it is returned.
		GetDifferentialModeResponse response = new GetDifferentialModeResponse(finalMode, finalFallbackAction, resetHypervisorBeforeRun, doNotRetryAfterPluginJobRun);
		this.alerter.l7info("nutanix.services.jobrunner.so.action.diff.selected", response.toString());
		return response;
	}
}
