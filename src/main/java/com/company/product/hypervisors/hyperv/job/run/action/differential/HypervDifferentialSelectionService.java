/*
 * Picks the differential tracking mode and the fallback action for a Hyper-V backup from one
 * request. It first maps the requested mode onto what the two license properties allow. It then
 * downgrades a hypervisor-based mode when the source VM lacks CBT support, following the requested
 * fallback mode. Last, it derives the fallback action and a do-not-retry flag from the fallback
 * behavior, the retry position and the plugin call error history. A requested mode of NONE returns
 * early, and missing CBT with fallback NONE returns a failed response after raising an alarm.
 */
package com.company.product.hypervisors.hyperv.job.run.action.differential;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE;
import com.company.product.services.job.management.core.model.JobOptions.DIFFERENTIAL_TRACKING_MODE;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError25;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class HypervDifferentialSelectionService extends AbstractDifferentialSelectionService {

    /**
     * Prepares and returns (null-object) Differential data transfer request data or return error if failed.
     *
     * @param sourceRequest differential data transfer request data
     * @return resulting differential data transfer request data, or error
     */
    @Override
    public GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest sourceRequest) {
        // The request must be the Hyper-V subtype; any other subclass makes this cast throw
        // ClassCastException before anything is logged.
        var request = (HypervGetDifferentialModeRequest) sourceRequest;
        Job job = request.getJob();
        ACTIVITY activity = request.getActivity();
        HvType hvType = request.getHvType();
        DIFFERENTIAL_TRACKING_MODE requestedMode = request.getRequestedMode();
        DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = request.getRequestedFallbackMode();
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = request.getRequestedFallbackBehavior();
        // The source VM must be the Hyper-V model, because its supportsCbt answer drives the
        // downgrade step below.
        VirtualMachine sourceVm = (VirtualMachine) request.getSourceVm();
        alerter.l7info("hyperv.services.jobrunner.so.action.diff.requested", requestedMode, requestedFallbackMode, requestedFallbackBehavior, request.toString());

        // decide differential tracking mode "fixed" from instructions and fixed available (licensed) modes
        // mode may be "overridden" later based on further checks
        if (DIFFERENTIAL_TRACKING_MODE.NONE.equals(requestedMode)) {
            alerter.l7info("hyperv.services.jobrunner.so.action.diff.selected", DIFFERENTIAL_TRACKING_MODE.NONE);
            // Returning here skips both licensing lookups, so a NONE request never fails on
            // licensing or CBT checks.
            return GetDifferentialModeResponse.none();
        }
        // Both license flags are read once and reused by the mode mapping, the CBT downgrade and
        // nothing else.
        boolean isHypervisorLicensed = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_CBT, true);
        boolean isProprietaryLicensed = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_DIFFERENTIAL_DATA_TRANSFER, true);
        DIFF_TRACKING_MODE finalMode;
        // Example: HYPERVISOR requested with only the proprietary license gives PROPRIETARY.
        // DOUBLE_CHECK with only the hypervisor license gives HYPERVISOR. Either with neither
        // license gives NONE. A licensing shortfall downgrades the mode and never fails the
        // request.
        switch (requestedMode) {
            case HYPERVISOR:
                if (isHypervisorLicensed) {
                    finalMode = DIFF_TRACKING_MODE.HYPERVISOR;
                } else {
                    alerter.l7info("hyperv.services.jobrunner.so.action.diff.no.hypervisor");
                    finalMode = (isProprietaryLicensed ? DIFF_TRACKING_MODE.PROPRIETARY : DIFF_TRACKING_MODE.NONE);
                }
                break;
            case DOUBLE_CHECK:
                if (isHypervisorLicensed && isProprietaryLicensed) {
                    finalMode = DIFF_TRACKING_MODE.DOUBLE_CHECK;
                } else {
                    alerter.l7info("hyperv.services.jobrunner.so.action.diff.no.double.checked");
                    finalMode = (isHypervisorLicensed ? DIFF_TRACKING_MODE.HYPERVISOR : isProprietaryLicensed ? DIFF_TRACKING_MODE.PROPRIETARY : DIFF_TRACKING_MODE.NONE);
                }
                break;
            case PROPRIETARY:
                if (isProprietaryLicensed) {
                    finalMode = DIFF_TRACKING_MODE.PROPRIETARY;
                } else {
                    alerter.l7info("hyperv.services.jobrunner.so.action.diff.no.proprietary");
                    finalMode = DIFF_TRACKING_MODE.NONE;
                }
                break;
            default:
                // Any requested mode other than the three handled ones aborts selection with an
                // exception instead of a response.
                throw new FeatureNotSupportedException("unknown diff tracking mode selected");
        }

        // decide about "override" hypervisor diff mode (if any) based on checks
        if (!DIFF_TRACKING_MODE.NONE.equals(finalMode) && (DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalMode) || DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode))) {
            if (!sourceVm.supportsCbt()) {
                alerter.l7info("hyperv.services.jobrunner.so.action.diff.not.supported");
                // Fallback NONE fails the whole selection. RESET_HYPERVISOR and PROPRIETARY drop
                // to PROPRIETARY when licensed, or to NONE otherwise. Any other fallback mode
                // keeps the hypervisor-based mode despite the missing support.
                switch (requestedFallbackMode) {
                    case NONE:
                        alarm(new EventError125(job, sourceVm, Lang.get("notification.hint.hyperv.rct"), describe(activity, hvType)));
                        // The failed response is returned before any fallback action is decided,
                        // so the caller gets no mode for this VM.
                        return (GetDifferentialModeResponse) new GetDifferentialModeResponse().failed(Lang.get("hyperv.services.jobrunner.so.action.diff.not.supported.fail"));
                    case RESET_HYPERVISOR:
                    case PROPRIETARY:
                        if (isProprietaryLicensed) {
                            finalMode = DIFF_TRACKING_MODE.PROPRIETARY;
                            // The notification is raised only when the proprietary switch actually
                            // happens; falling to NONE is silent apart from the earlier info log.
                            notification(new EventError25(job, sourceVm, Lang.get("notification.hint.hyperv.rct"), describe(activity, hvType)));
                        } else {
                            finalMode = DIFF_TRACKING_MODE.NONE;
                        }
                        break;
                    default:
                        // do nothing
                }
            }
        }

        // decide fallback action
        boolean fallbackOptionRequired;
        boolean doNotRetryAfterPluginJobRun;
        // FAIL stays in place whenever no branch below changes it, which covers every PROPRIETARY
        // or NONE final mode.
        DIFF_TRACKING_FALLBACK_ACTION finalFallbackAction = DIFF_TRACKING_FALLBACK_ACTION.FAIL;
        // A fallback only matters while the final mode still relies on hypervisor tracking. After
        // a downgrade to PROPRIETARY or NONE, the action stays FAIL and retries stay allowed.
        fallbackOptionRequired = DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode) || DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalMode);
        doNotRetryAfterPluginJobRun = false;
        List<REASON> errorHistory = request.getPluginCallErrorHistory();
        // Only plain HYPERVISOR gets this override; DOUBLE_CHECK with a missing target still goes
        // through the behavior rules below.
        if (fallbackOptionRequired && DIFF_TRACKING_MODE.HYPERVISOR.equals(finalMode) && !request.isTargetExists()) {
            // unconditionally switch to proprietary while the target does not exist yet
            finalFallbackAction = DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
            alerter.l7info("hyperv.services.jobrunner.so.action.diff.override", finalFallbackAction, finalMode);
        } else if (fallbackOptionRequired) {
            // retry-based behaviors depend on whether the last call failed with a CBT error
            boolean cbtErrorOnLastCall = isCbtErrorOnLastCall(errorHistory);
            // IMMEDIATE acts regardless of history. NEXT_RETRY acts only when the last plugin call
            // failed with a CBT error. LAST_RETRY does the same, but only on the last retry.
            // Example: NEXT_RETRY with PROPRIETARY and no CBT error on the last call leaves the
            // action FAIL and retries allowed.
            switch (requestedFallbackBehavior) {
                case IMMEDIATE:
                    switch (requestedFallbackMode) {
                        case NONE:
                            // With no fallback mode, the response asks the caller not to retry
                            // after the plugin job run instead of switching tracking.
                            doNotRetryAfterPluginJobRun = true;
                            break;
                        case PROPRIETARY:
                            // unconditionally switch to proprietary fallback
                            finalFallbackAction = DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            break;
                        default:
                            throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
                    }
                    break;
                case NEXT_RETRY:
                    switch (requestedFallbackMode) {
                        case NONE:
                            if (cbtErrorOnLastCall) {
                                doNotRetryAfterPluginJobRun = true;
                            }
                            break;
                        case PROPRIETARY:
                            if (cbtErrorOnLastCall) {
                                finalFallbackAction = DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            }
                            break;
                        default:
                            throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
                    }
                    break;
                case LAST_RETRY:
                    // On any earlier retry, LAST_RETRY changes nothing, so the defaults of FAIL
                    // with retries allowed are returned.
                    if (request.getLastRetry()) {
                        switch (requestedFallbackMode) {
                            case NONE:
                                if (cbtErrorOnLastCall) {
                                    doNotRetryAfterPluginJobRun = true;
                                }
                                break;
                            case PROPRIETARY:
                                if (cbtErrorOnLastCall) {
                                    finalFallbackAction = DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                                }
                                break;
                            default:
                                throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
                        }
                    }
                    break;
                default:
                    // Unknown behaviors only throw when a fallback is required; otherwise this
                    // switch is never reached.
                    throw new FeatureNotSupportedException("not supported diff fallback behavior: " + requestedFallbackBehavior);
            }
        }
        // The response carries the possibly downgraded mode, the fallback action and the
        // do-not-retry flag computed above.
        GetDifferentialModeResponse response = new GetDifferentialModeResponse(finalMode, finalFallbackAction, false, doNotRetryAfterPluginJobRun);
        alerter.l7info("hyperv.services.jobrunner.so.action.diff.selected", response.toString());
        return response;
    }
}
