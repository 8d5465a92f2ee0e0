/*
 * Chooses the differential tracking mode for a replication action item on a Hyper-V source VM. It
 * reads the requested mode, fallback mode and fallback behavior from the source VM's original
 * info. It adds the retry position and the plugin failure history from any earlier data copy
 * state, and passes all of it to the Hyper-V differential selection service. The response is added
 * to the action item context whether it succeeds or not, so later steps can read it. An
 * unsuccessful response becomes a non-retryable failure, while an exception becomes a retryable
 * one.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.differential.HypervDifferentialSelectionService;
import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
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

@Component("SiteRecoveryHypervActionObjectSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private HypervDifferentialSelectionService differentialSelectionService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            final RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            // Can be null when no data copy state has been recorded yet; the history below then
            // falls back to an empty list.
            DataCopyExternalState dataCopyState = actionItemContext.getActionState(DataCopyExternalState.class);
            Job job = gr.reattach(request.getJobRunContext().getJob());
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // The source VM must exist, since getExisting is used; the target may be absent, and
            // only whether it exists is passed on.
            final VirtualMachine sourceItem = InventoryUtils.getExisting(gr, actionObject.getSourceVid());
            final boolean targetItemExists = InventoryUtils.exists(gr, actionObject.getTargetVid());
            final int retryCount = actionItemContext.getRetryCount();
            final int maxRetryCount = actionItemContext.getMaxRetryCount();
            // Example: with maxRetryCount 3, retryCount 2 sets only isBeforeLastRetry and
            // retryCount 3 sets only isLastRetry; the two flags can never both be true.
            final boolean isBeforeLastRetry = retryCount == maxRetryCount - 1;
            final boolean isLastRetry = retryCount == maxRetryCount;
            final List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null
                    ? Collections.<ExtendedCallResult.REASON>emptyList()
                    : dataCopyState.getPluginFailureReasonHistory();

            // Original info is initialized inside the read closure so it is loaded before the
            // closure returns; the cast to T is unchecked.
            OriginalInfo originalInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine sourceItem1 = gr.reattach(sourceItem);
                    gr.initialize(sourceItem1.getOriginalInfo());
                    return (T) sourceItem1.getOriginalInfo();
                }
            });

            // Defaults used when the source VM has no original info

            JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
            // All three settings stay NONE unless original info is present, and in that case all
            // three are taken from it together.
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;

            if (originalInfo != null) {
                requestedMode = originalInfo.getDifferentialTrackingMode();
                requestedFallbackMode = originalInfo.getDifferentialTrackingFallbackMode();
                requestedFallbackBehavior = originalInfo.getDifferentialTrackingFallbackBehavior();
            }

            // The hypervisor type comes from the action details, while the activity is always
            // replication.
            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
            EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REPLICATION;

            // The source VM passed here is the instance loaded before the closure, not the copy
            // reattached inside it.
            AbstractGetDifferentialModeRequest differentialModeRequest = new HypervGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(hvType)
                    .setActivity(activity)
                    .setRequestedMode(requestedMode)
                    .setRequestedFallbackMode(requestedFallbackMode)
                    .setRequestedFallbackBehavior(requestedFallbackBehavior)
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount);
            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);
            // Stored before the success check, so a failed selection is also visible to later
            // steps.
            actionItemContext.addActionState(differentialModeResponse);

            if (!differentialModeResponse.isSuccess()) {
                // Fails with the reason the selection service gave and blocks a retry of this
                // item.
                return RunSiteRecoveryActionItemResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike an unsuccessful selection, an unexpected exception leaves the item retryable.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
