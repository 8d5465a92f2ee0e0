/*
 * Runs a site recovery action that moves each of the action's source VMs into a target power
 * state, leaving both the state check and the state change to subclasses through isInTargetState
 * and changeToTargetState. The action's source objects are loaded and a ProgressCalculator is
 * built over their ids. Each object then gets its own item execution record and item progress
 * listener before it is processed. For each item, stop checks, an existence check and the
 * target-state check decide whether it is reported stopped, failed or succeeded, or whether its
 * state is actually changed. Failures gathered as verdicts raise one start or stop alarm after the
 * loop, and the final result comes from handleActionItemResults.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr4;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr5;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply only the two abstract hooks at the end. The per-item loop in run is the same
 * for every power-state change.
 */
public abstract class AbstractRunSiteRecoveryChangeVmPowerStateAction extends AbstractRunSiteRecoveryAction {

    /**
     * Protected so subclasses can reach it from their hooks. In run it is used only for the
     * existence check.
     */
    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;
    @Autowired
    private EventRenderingService eventRenderingService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request)
            throws SiteRecoveryActionExecutionServiceException, SiteRecoveryActionServiceException {
        // These objects drive everything below: one item record, one progress entry and at most
        // one verdict per object.
        List<? extends SourceObject> sourceObjects = siteRecoveryActionService.getActionObjects(request.getSiteRecoveryActionWithDetails());

        // no action objects
        if (sourceObjects.isEmpty()) {
            // With nothing to act on, the whole action counts as succeeded. No item records are
            // created and no alarm is raised.
            notifyNoSourceObjects(request.getJobRunContext().getJob(), request.getSiteRecoveryActionWithDetails());
            return handleSucceededAction(request);
        }

        // Ids are kept in the same order as sourceObjects. Each item listener below passes
        // sourceObject.getId(), so the ids it reports must be among these.
        List<Long> itemIdList = sourceObjects.stream().map(Identifiable::getId).collect(Collectors.toList());

        // initialize progress calculator
        ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);

        // A single calculator is shared by every item listener created in the loop, so item
        // progress adds up into the one action-level listener.
        ProgressCalculator progressCalculator = new ProgressCalculator(itemIdList, actionExecutionPl);

        // run action items
        List<RunSiteRecoveryActionResponse.Verdict> verdicts = new ArrayList<>();
        // Items are processed one after another, in list order.
        for (SourceObject sourceObject : sourceObjects) {
            String sourceVid = sourceObject.getSourceVid();
            // The resolved vm supplies the name used in messages, in the item record and in any
            // verdict.
            VirtualMachine vm = InventoryUtils.getExisting(gr, sourceVid);
            alerter.l7info("services.jobrunner.job.action.site.recovery.action.start.stop.vm.starting", vm.getName(),
                    InventoryTypeService.getHumanDisplayName(vm));

            // Create item
            SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;
            // If the item record cannot be created, the loop ends. Remaining source objects get no
            // record and no verdict, and the error is only logged.
            try {
                siteRecoveryActionItemExecution = createSiteRecoveryActionItemExecution(request.getSiteRecoveryActionExecution(),
                                                                                        sourceVid, vm.getName());
            } catch (SiteRecoveryActionItemExecutionServiceException e) {
                alerter.error(e);
                break;
            }

            // run item
            try {

                // Ties this item's id and record to the shared calculator, so reports on this item
                // also move overall progress.
                ProgressListener actionItemExecutionPl = createActionItemExecutionProgressListener(sourceObject.getId(), siteRecoveryActionItemExecution, progressCalculator);
                // Stop is checked three times: before any work, before the change and after it. A
                // stop request seen at any of these points reports the item stopped instead of
                // succeeded.
                if (isStopped(request)) {
                    reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
                    continue;
                }
                // A VM missing from the hypervisor throws nothing. It is marked failed and given a
                // verdict, so it still triggers the alarm below.
                if (!hypervisorDiscoveryService.exists(vm)) {
                    /**
                     * vm does not exist on the hypervisor anymore.
                     */
                    reportFailed(siteRecoveryActionItemExecution, actionItemExecutionPl);
                    RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(vm.getName(), Lang.get("event.site.recovery.action.item.processing.vm.not.exist"));
                    verdicts.add(verdict);
                    continue;
                }
                // Executes wanted site recovery action (vm power on or off)
                if (isInTargetState(vm)) {
                    // A VM already in the target state counts as a success without calling
                    // changeToTargetState.
                    alerter.l7info("services.jobrunner.job.action.site.recovery.action.start.stop.vm.already.done", vm.getName(),
                            InventoryTypeService.getHumanDisplayName(vm));
                    reportSucceeded(siteRecoveryActionItemExecution, actionItemExecutionPl);
                    continue;
                }
                if (isStopped(request)) { // just to make sure
                    reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
                    continue;
                }
                // The item listener is passed on so the subclass can report progress of the
                // change. Any HypervisorDiscoveryServiceException it throws lands in the catch
                // below and becomes a verdict.
                changeToTargetState(vm, actionItemExecutionPl, request.getJobRunContext().getSiteRecoveryTestCleanupInfo());

                // The VM may already have changed state here, yet the item is reported stopped
                // when a stop has been requested.
                if (isStopped(request)) { // just to make sure
                    reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
                    continue;
                }
                reportSucceeded(siteRecoveryActionItemExecution, actionItemExecutionPl);
            } catch (HypervisorDiscoveryServiceException | SiteRecoveryActionItemExecutionServiceException e) {
                // Errors from the hypervisor or from item reporting fail only this item. The loop
                // goes on to the next object.
                alerter.error(e);
                // prepare verdict
                RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(vm.getName(), Utils.getRootCause(e).getMessage());
                verdicts.add(verdict);
                if (siteRecoveryActionItemExecution != null) {
                    reportFailedNoException(siteRecoveryActionItemExecution);
                }
            }
        }

        // One alarm covers all collected verdicts. It is raised only if at least one item failed.
        if (verdicts.size() > 0) { // warn on failure
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
            Job job = gr.reattach(siteRecoveryAction.getJob());
            JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY,
                                                                                 siteRecoveryAction.getHvType());
            AbstractJobEvent event = null;
            // Start types map to AlarmSr4 and stop types to AlarmSr5. For any other type, event
            // stays null.
            switch (siteRecoveryAction.getType()) {
                case VMWARE_START_VM:
                case HYPERV_START_VM:
                case AWS_START_INSTANCE:
                    event = new AlarmSr4(job, siteRecoveryAction, verdicts, jobTypeDescriptor);
                    break;
                case VMWARE_STOP_VM:
                case HYPERV_STOP_VM:
                case AWS_STOP_INSTANCE:
                    event = new AlarmSr5(job, siteRecoveryAction, verdicts, jobTypeDescriptor);
                    break;
                default:
                    break;
            }
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
        }

        // The returned outcome comes from the item records, not from the verdict list.
        return handleActionItemResults(request);
    }

    /**
     * Must bring vm into the subclass's target state, reporting progress through progressListener.
     * A thrown exception fails only the current item.
     */
    protected abstract void changeToTargetState(VirtualMachine vm, ProgressListener progressListener,
            SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo)
            throws HypervisorDiscoveryServiceException;

    /**
     * A true result skips the change and reports the item succeeded at once.
     */
    protected abstract boolean isInTargetState(VirtualMachine vm) throws HypervisorDiscoveryServiceException;
}
