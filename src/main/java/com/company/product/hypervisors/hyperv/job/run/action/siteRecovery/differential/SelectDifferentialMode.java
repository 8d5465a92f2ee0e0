/*
 * Runs the site-recovery step that chooses the differential tracking mode for one replication item
 * on Hyper-V. Items whose source is not a VM are skipped before any inventory lookup. For a VM,
 * the step builds a HypervGetDifferentialModeRequest from several inputs: the source VM, whether
 * the target exists, where the item stands in its retries, the plugin failures recorded by an
 * earlier data copy, and the replication job's requested mode and fallback settings.
 * HypervDifferentialSelectionService then decides the mode. Its response is stored as action state
 * on the item context, the same store DataCopyExternalState is read from. A negative answer fails
 * the item without retry, while an exception fails it with retry allowed.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.differential.HypervDifferentialSelectionService;
import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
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

/**
 * The bean name keeps this action apart from other SelectDifferentialMode beans, and prototype
 * scope gives each lookup a fresh instance.
 */
@Component("SiteRecoveryHypervSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    private HypervDifferentialSelectionService differentialSelectionService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            // action state
            DataCopyExternalState dataCopyState = actionItemContext.getActionState(DataCopyExternalState.class);

            // context
            Job job = gr.reattach(request.getJobRunContext().getJob());
            // The request uses two jobs: the job taken from the run context, and the job that owns
            // the replication object, whose options drive the mode choice.
            JobObject replicationJobObject = actionItemContext.getReplicationJobObject();
            Job replicationJob = gr.reattach(replicationJobObject.getJob());

            // Checking the inventory type first means a non-VM source never reaches getExisting or
            // the selection service.
            if (!InventoryTypeService.isVm(replicationJobObject.getSourceVid())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }

            // details
            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
            boolean targetItemExists = InventoryUtils.exists(gr, replicationJobObject.getTargetVid());
            int retryCount = actionItemContext.getRetryCount();
            int maxRetryCount = actionItemContext.getMaxRetryCount();
            // Example with maxRetryCount 3: retry 2 sets isBeforeLastRetry, retry 3 sets
            // isLastRetry, and retries 0 and 1 set neither.
            boolean isBeforeLastRetry = retryCount == maxRetryCount - 1;
            boolean isLastRetry = retryCount == maxRetryCount;
            // A missing data copy state is treated as an empty failure history, so the service
            // always receives a non-null list.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ? Collections.emptyList() : dataCopyState.getPluginFailureReasonHistory();
            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();
            EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.REPLICATION;
            // Requested mode, fallback mode and fallback behavior come from the replication job's
            // options, not from the running job.
            JobOptions jobOptions = replicationJob.getJobOptions();

            // perform selection logic
            AbstractGetDifferentialModeRequest differentialModeRequest = new HypervGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(hvType)
                    .setActivity(activity)
                    .setRequestedMode(jobOptions.getDifferentialTrackingMode())
                    .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                    .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior())
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount);
            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);

            // The response is stored before the success check, so a failed selection is recorded
            // in the context too.
            actionItemContext.addActionState(differentialModeResponse);

            if (!differentialModeResponse.isSuccess()) {
                // This failure is marked as not retryable because it is the service's own verdict,
                // unlike the exception path below.
                return RunSiteRecoveryActionItemResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            // Any Throwable is logged and reported as a retryable failure instead of propagating
            // to the caller.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
