/*
 * Chooses the differential tracking mode for a VMware task from the requested mode, fallback mode
 * and fallback behavior, the licences held, the source VM's state and the history of plugin call
 * errors. The decision runs in three stages. First, licensing narrows the requested mode. Next,
 * the VM's state may swap hypervisor-based tracking for proprietary tracking, or fail the
 * selection with an alarm. Finally, the retry context sets the fallback action and the reset and
 * no-retry flags returned in the response. Unrecognised requested modes, and unrecognised fallback
 * modes or behaviors in the last stage, throw FeatureNotSupportedException.
 */
package com.company.product.hypervisors.shared.vmware;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.vmware.event.EventError127;
import com.company.product.hypervisors.shared.vmware.event.EventError128;
import com.company.product.hypervisors.shared.vmware.event.EventError75;
import com.company.product.hypervisors.shared.vmware.event.EventError92;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError23;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
 * Logic that decides what differential tracking mechanism should be used by task based on licensing and the state of the machine.
 */
@Service
public class VmwareDifferentialSelectionService
extends AbstractDifferentialSelectionService {

    /**
     * This is a single point where a decision is made for what diff tracking mechanism to use in vmware task.
     * It should NOT start any Hypervisor related task from that point.
     */
    @Override
    public GetDifferentialModeResponse getDifferentialMode(final AbstractGetDifferentialModeRequest sourceRequest) {
        // The cast assumes callers pass the VMware request type; any other subclass throws
        // ClassCastException here.
        VmwareGetDifferentialModeRequest request = (VmwareGetDifferentialModeRequest) sourceRequest;

        // Every input is read up front. sourceVm is only dereferenced later if licensing leaves a
        // mode other than NONE.
        Job job = request.getJob();
        EventConstants.ACTIVITY activity = request.getActivity();
        CommonConstants.HvType hvType = request.getHvType();
        JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = request.getRequestedMode();
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = request.getRequestedFallbackMode();
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = request.getRequestedFallbackBehavior();
        VirtualMachine sourceVm = request.getSourceVm();

        alerter.l7info("vmware.services.jobrunner.so.action.diff.requested",
                requestedMode, requestedFallbackMode, requestedFallbackBehavior, request.toString());

        //none requested - no sense of checking anything
        if(JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE.equals(requestedMode)) {
            alerter.l7info("vmware.services.jobrunner.so.action.diff.selected", JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE);
            return GetDifferentialModeResponse.none();
        }

        //check which diff tracking mechanisms are licensed
        boolean isHypervisorLicensed = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_CBT, true);
        boolean isProprietaryLicensed = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_DIFFERENTIAL_DATA_TRANSFER, true);

        /*
          try to pick diff type matching request user and availability already checked - should not need to call hypervisor to make decision
         */
        JobConstants.DIFF_TRACKING_MODE diffTrackingRequestedMode;
        // Licensing downgrades the request instead of failing it. DOUBLE_CHECK with one licence
        // keeps that mechanism, HYPERVISOR without its licence falls to PROPRIETARY if that is
        // licensed, and anything unlicensed becomes NONE. For example, HYPERVISOR with only the
        // proprietary licence yields PROPRIETARY. A null requestedMode passes the NONE check above
        // and then throws NullPointerException here.
        switch(requestedMode) {
            case DOUBLE_CHECK:
                if(isHypervisorLicensed && isProprietaryLicensed) {
                    diffTrackingRequestedMode = JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK;
                } else {
                    alerter.l7info("vmware.services.jobrunner.so.action.diff.no.double.checked");
                    if(isHypervisorLicensed) {
                        diffTrackingRequestedMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR;
                    } else if(isProprietaryLicensed){
                        diffTrackingRequestedMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                    }  else {
                        diffTrackingRequestedMode = JobConstants.DIFF_TRACKING_MODE.NONE;
                    }
                }

                break;
            case PROPRIETARY:
                // A proprietary request never moves to HYPERVISOR, even when that licence is held;
                // without its own licence it drops straight to NONE.
                if(isProprietaryLicensed) {
                    diffTrackingRequestedMode = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                } else {
                    alerter.l7info("vmware.services.jobrunner.so.action.diff.no.proprietary");
                    diffTrackingRequestedMode = JobConstants.DIFF_TRACKING_MODE.NONE;
                }
                break;
            case HYPERVISOR:
                if(isHypervisorLicensed) {
                    diffTrackingRequestedMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR;
                } else {
                    alerter.l7info("vmware.services.jobrunner.so.action.diff.no.hypervisor");
                    diffTrackingRequestedMode = isProprietaryLicensed ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY : JobConstants.DIFF_TRACKING_MODE.NONE;
                }
                break;
            default:
                // Reached by any requested mode other than NONE (which returned earlier),
                // DOUBLE_CHECK, PROPRIETARY and HYPERVISOR.
                throw new FeatureNotSupportedException("unknown diff tracking mode selected");
        }

        /*
        check for not supported cases and prepare and issue notification and change the behavior
        */
        JobConstants.DIFF_TRACKING_MODE finalDiffTrackingMethod = diffTrackingRequestedMode;
        if(!JobConstants.DIFF_TRACKING_MODE.NONE.equals(diffTrackingRequestedMode)) {
            // The checks run in order, so at most one fires. A powered-off VM without CBT enabled
            // takes precedence over the free ESX case, which takes precedence over the
            // unsupported-CBT case.
            if(!sourceVm.isPoweredOn() && !sourceVm.getCbtEnabled() && (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(diffTrackingRequestedMode) || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(diffTrackingRequestedMode))) { //source VM is not turned on and no CBT on the VM
                alerter.l7info("vmware.services.jobrunner.so.action.diff.powered.off");
                // With fallback NONE the selection fails and an alarm is raised. With
                // RESET_HYPERVISOR or PROPRIETARY it switches to proprietary tracking when
                // licensed, or to NONE without a notification when not.
                switch(requestedFallbackMode) {
                    case NONE:
                        alarm(new EventError128(job, sourceVm, describe(activity, hvType)));
                        // Returning here skips the fallback stage entirely, so a failed response
                        // carries no fallback action or flags.
                        return (GetDifferentialModeResponse) new GetDifferentialModeResponse().failed(Lang.get("vmware.services.jobrunner.so.action.diff.powered.off.fail"));
                    case RESET_HYPERVISOR:
                    case PROPRIETARY:
                        if(isProprietaryLicensed) {
                            finalDiffTrackingMethod = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                            // Boolean.TRUE.equals treats a null template flag as a regular VM.
                            // Templates get the general CBT hint event with the VM's inventory id,
                            // while other VMs get the powered-off notification.
                            if(Boolean.TRUE.equals(sourceVm.isVmTemplate())) {
                                notification(new EventError23(job, sourceVm, Lang.get("notification.hint.vmware.cbt"), describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
                            } else{
                                notification(new EventError92(job, sourceVm, describe(activity, hvType)));
                            }
                        } else {
                            finalDiffTrackingMethod = JobConstants.DIFF_TRACKING_MODE.NONE;
                        }
                        break;
                }
            } else if(request.getFreeEsx() && (JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(diffTrackingRequestedMode) || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(diffTrackingRequestedMode)) //no CBT and its free ESX
                    && !sourceVm.getCbtEnabled()) {
                // Only VMs that are powered on or have CBT enabled reach here, because powered-off
                // VMs without CBT were handled above. The same fallback rules apply, with
                // free-ESX-specific alarm and notification events.
                alerter.l7info("vmware.services.jobrunner.so.action.diff.free.esx");
                switch(requestedFallbackMode) {
                    case NONE:
                        alarm(new EventError127(job, sourceVm, describe(activity, hvType)));
                        return (GetDifferentialModeResponse) new GetDifferentialModeResponse().failed(Lang.get("vmware.services.jobrunner.so.action.diff.free.esx.fail"));
                    case RESET_HYPERVISOR:
                    case PROPRIETARY:
                        if(isProprietaryLicensed) {
                            finalDiffTrackingMethod = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                            notification(new EventError75(job, sourceVm, describe(activity, hvType)));
                        }else {
                            finalDiffTrackingMethod = JobConstants.DIFF_TRACKING_MODE.NONE;
                        }
                        break;
                }
            } else if((JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(diffTrackingRequestedMode) || JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(diffTrackingRequestedMode)) && !sourceVm.supportsCbt()){
                // Reached when neither earlier case applies and the VM reports no CBT support. The
                // fallback rules repeat with the unsupported-CBT events and the CBT hint text.
                alerter.l7info("vmware.services.jobrunner.so.action.diff.not.supported");
                switch (requestedFallbackMode) {
                    case NONE:
                        alarm(new EventError125(job, sourceVm, Lang.get("notification.hint.vmware.cbt"), describe(activity, hvType)));
                        return (GetDifferentialModeResponse) new GetDifferentialModeResponse().failed(Lang.get("vmware.services.jobrunner.so.action.diff.not.supported.fail"));
                    case RESET_HYPERVISOR:
                    case PROPRIETARY:
                        if(isProprietaryLicensed) {
                            finalDiffTrackingMethod = JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
                            notification(new EventError25(job, sourceVm, Lang.get("notification.hint.vmware.cbt"), describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
                        } else {
                            finalDiffTrackingMethod = JobConstants.DIFF_TRACKING_MODE.NONE;
                        }
                        break;
                }
            }
        }

        /*
         try to pick fallback option based on the user request and the returned error list.
         */
        JobConstants.DIFF_TRACKING_FALLBACK_ACTION finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL;
        boolean resetHypervisorBeforeRun = false;
        boolean fallbackOptionRequired = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalDiffTrackingMethod) || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK.equals(finalDiffTrackingMethod);
        boolean doNotRetryAfterPluginJobRun = false;
        List<ExtendedCallResult.REASON> errorHistory = request.getPluginCallErrorHistory();

        // Only plain HYPERVISOR takes this shortcut; DOUBLE_CHECK without a target still goes
        // through the behavior switch below. The reset and no-retry flags stay false here.
        if(fallbackOptionRequired && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR.equals(finalDiffTrackingMethod) && !request.isTargetExists()) {
            //bypass evaluation of fallback option, since the target does not exist yet - always fallback to proprietary
            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
            alerter.l7info("vmware.services.jobrunner.so.action.diff.override", finalFallbackAction, finalDiffTrackingMethod);
        } else if(fallbackOptionRequired) {
            // Computed once from the plugin error history by the inherited helper; every
            // history-dependent choice below keys off this single value.
            boolean cbtErrorOnLastCall = isCbtErrorOnLastCall(errorHistory);
            //check fallback behavior
            switch (requestedFallbackBehavior) {
                // IMMEDIATE ignores the error history. NONE marks the run as not to be retried,
                // PROPRIETARY sets the proprietary fallback, and RESET_HYPERVISOR reaches the
                // default and throws.
                case IMMEDIATE:
                    switch (requestedFallbackMode) {
                        case NONE:
                            doNotRetryAfterPluginJobRun = true;
                            break;
                        case PROPRIETARY:
                            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            break;
                        default:
                            throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
                    }
                    break;
                // NEXT_RETRY acts only after a CBT error on the last call, except
                // RESET_HYPERVISOR. That mode always asks for CLEANUP and adds a hypervisor reset
                // only after such an error. For example, PROPRIETARY with a CBT error gives
                // fallback PROPRIETARY, and without one the fallback stays FAIL.
                case NEXT_RETRY:
                    switch (requestedFallbackMode) {
                        case NONE:
                            if (cbtErrorOnLastCall) {
                                doNotRetryAfterPluginJobRun = true;
                            }
                            break;
                        case RESET_HYPERVISOR:
                            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.CLEANUP;
                            if(cbtErrorOnLastCall) {
                                resetHypervisorBeforeRun = true;
                            }
                            break;
                        case PROPRIETARY:
                            if (cbtErrorOnLastCall) {
                                finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                            }
                            break;
                        default:
                            throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
                    }
                    break;
                case LAST_RETRY:
                    // On the actual last retry the NEXT_RETRY rules apply, except that
                    // RESET_HYPERVISOR sets only the reset flag and leaves the fallback action at
                    // FAIL rather than CLEANUP. On earlier retries nothing changes unless the
                    // next-last-retry case below matches.
                    if (request.getLastRetry()) {
                        switch (requestedFallbackMode) {
                            case NONE:
                                if (cbtErrorOnLastCall) {
                                    doNotRetryAfterPluginJobRun = true;
                                }
                                break;
                            case RESET_HYPERVISOR:
                                if(cbtErrorOnLastCall) {
                                    resetHypervisorBeforeRun = true;
                                }
                                break;
                            case PROPRIETARY:
                                if (cbtErrorOnLastCall) {
                                    finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY;
                                }
                                break;
                            default:
                                throw new FeatureNotSupportedException("not supported diff fallback mode: " + requestedFallbackMode);
                        }
                    } else if(request.isNextLastRetry()) {
                        //not actual last retry but this reset is a preparation for real last retry: we should reset the hypervisor
                        if(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.RESET_HYPERVISOR.equals(requestedFallbackMode)) {
                            finalFallbackAction = JobConstants.DIFF_TRACKING_FALLBACK_ACTION.CLEANUP;
                        }
                    }

                    break;
                default:
                    throw new FeatureNotSupportedException("not supported diff fallback behavior: " + requestedFallbackBehavior);
            }
        }

        // The four decisions are passed in the order mode, fallback action, reset flag, no-retry
        // flag. Each keeps its default (FAIL, false, false) unless a branch above set it.
        GetDifferentialModeResponse response = new GetDifferentialModeResponse(finalDiffTrackingMethod, finalFallbackAction, resetHypervisorBeforeRun, doNotRetryAfterPluginJobRun);
        alerter.l7info("vmware.services.jobrunner.so.action.diff.selected", response.toString());
        return response;
    }
}
