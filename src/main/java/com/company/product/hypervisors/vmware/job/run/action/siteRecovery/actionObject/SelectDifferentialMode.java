/*
 * Decides which differential tracking mode a VMware site recovery action item should use, and
 * records that decision on the item's context. The run gathers its inputs from the job, the source
 * VM in the inventory, whether the target exists, the retry counters and any earlier data copy
 * state. It builds a VMware differential mode request from them and passes it to the differential
 * selection service. The response is stored on the context whatever its outcome, then turned into
 * a success or a non-retryable failure. Unexpected exceptions become retryable failures instead.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.actionObject;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.vmware.VmwareDifferentialSelectionService;
import com.company.product.hypervisors.shared.vmware.VmwareGetDifferentialModeRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareActionObjectSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    VmwareDifferentialSelectionService differentialSelectionService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            DataCopyExternalState dataCopyState = actionItemContext.getActionState(DataCopyExternalState.class);

            Job job = gr.reattach(request.getJobRunContext().getJob());
            SourceObject actionObject = request.getSiteRecoveryObject();
            // The source VM is fetched as an entity, while the target is only checked for
            // presence; the service receives that presence flag through setTargetExists.
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
            boolean targetItemExists = InventoryUtils.exists(gr, actionObject.getTargetVid());
            int retryCount = actionItemContext.getRetryCount();
            int maxRetryCount = actionItemContext.getMaxRetryCount();
            // Marks the last two attempts. For example, with maxRetryCount 3, retryCount 2 sets
            // isBeforeLastRetry, retryCount 3 sets isLastRetry, and 0 or 1 sets neither.
            boolean isBeforeLastRetry = retryCount == maxRetryCount - 1;
            boolean isLastRetry = retryCount == maxRetryCount;

            // Each inventory read runs in its own read closure and re-attaches sourceItem inside
            // it. The result reports whether the source's discovery item has hasEsxFreeLicense set
            // for its license editions.
            Boolean freeEsx = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine reattachedSourceItem = gr.reattach(sourceItem);
                    VmwareDiscoveryItem discoveryItem = reattachedSourceItem.getDiscoveryItem();
                    return (T) (Boolean) VmwareUtils.hasEsxFreeLicense(discoveryItem.getLicenseEditions());
                }
            });

            // The original info is initialized inside the read closure before it is returned,
            // because its fields are read after the closure has ended.
            OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine reattachedSourceItem = gr.reattach(sourceItem);
                    gr.initialize(reattachedSourceItem.getOriginalInfo());
                    return (T) reattachedSourceItem.getOriginalInfo();
                }
            });
            // NONE for mode, fallback mode and fallback behavior applies only when the source VM
            // carries no original info; otherwise all three come from that original info.
            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;
            if (originalInfo != null) {
                requestedMode = originalInfo.getDifferentialTrackingMode();
                requestedFallbackMode = originalInfo.getDifferentialTrackingFallbackMode();
                requestedFallbackBehavior = originalInfo.getDifferentialTrackingFallbackBehavior();
            }
            // With no data copy state from an earlier attempt, an empty failure history is passed
            // instead of null.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ?
                    Collections.<ExtendedCallResult.REASON>emptyList() : dataCopyState.getPluginFailureReasonHistory();
            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
            // The activity is REPLICATION for this action whatever the job's type.
            EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REPLICATION;

            AbstractGetDifferentialModeRequest differentialModeRequest = new VmwareGetDifferentialModeRequest().setFreeEsx(freeEsx)
                    .setSourceVm(sourceItem).setTargetExists(targetItemExists).setJob(job)
                    .setHvType(hvType).setActivity(activity).setRequestedMode(requestedMode)
                    .setRequestedFallbackMode(requestedFallbackMode)
                    .setRequestedFallbackBehavior(requestedFallbackBehavior)
                    .setNextLastRetry(isBeforeLastRetry).setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount);

            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);

            // The response is added to the context before its success is checked, so a failed
            // selection is recorded as well.
            actionItemContext.addActionState(differentialModeResponse);

            // A refusal from the selection service is final, so retrying is turned off; only the
            // exception path below allows a retry.
            if (!differentialModeResponse.isSuccess()) {
                return RunSiteRecoveryActionItemResponse
                        .failed(differentialModeResponse.getReason())
                        .setCanRetry(false);
            } else {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
