/*
 * Decides which differential tracking mode the data copy of one backup job object should use, and
 * records that decision in the job object's run context. Selection runs only for a Team, or for an
 * ExchangeMailbox whose owner type equals OWNER_TYPE.USER. Any other source item passes through
 * with success and nothing recorded. The job's requested mode, fallback mode and fallback behavior
 * go into an Office365GetDifferentialModeRequest for Office365DifferentialSelectionService. So do
 * the retry position, whether the target exists in inventory, and earlier plugin failure reasons
 * from DataCopyExternalState. The response is stored as action state before its success is
 * checked, so it is in the context whatever the outcome.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.job.run.action.differential.Office365DifferentialSelectionService;
import com.company.product.hypervisors.office365.job.run.action.differential.call.Office365GetDifferentialModeRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so Spring creates a new instance on each lookup
 * instead of sharing one across job objects.
 */
@Component(SelectDifferentialMode.BEAN_NAME)
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction
        implements SupportsMainJoRun {
    public static final String BEAN_NAME = "Office365SelectDifferentialMode";

    /**
     * Job types this action accepts; run hands this set to assertSupportedJob right after
     * reattaching the job.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP
    );

    /**
     * Makes the actual mode choice from the request built in run. It is field-injected, so it is
     * only set on instances created by the Spring container.
     */
    @Autowired
    private Office365DifferentialSelectionService differentialSelectionService;

    /**
     * Returns success when no selection applies or the service reports success. A selection
     * failure gives a non-retryable failure with the service's reason, and anything thrown gives a
     * retryable failure.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            // May be null when no data copy state is attached yet; the failure history below then
            // falls back to an empty list.
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class);
            Job job = gr.reattach(jobObjectRunContext.getJob());

            // Runs before the source object and inventory are touched; if it throws, the catch
            // below turns that into a retryable failure.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // Looks up the inventory item behind the source object's source vid; its runtime type
            // decides below whether selection runs at all.
            SourceItem sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            SourceItem vm = null;
            // Objects.equals keeps a null owner type from throwing; such a mailbox, like any owner
            // type other than USER, leaves vm null.
            if (sourceItem instanceof Team || (sourceItem instanceof ExchangeMailbox &&
                    Objects.equals(Office365Constants.OWNER_TYPE.USER, ((ExchangeMailbox) sourceItem).getOwnerType()))) {
                vm = sourceItem;
            }

            // With vm null the whole selection is skipped, and the action succeeds without adding
            // any action state.
            if (vm != null) {
                boolean targetExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());
                int retryCount = jobObjectRunContext.getRetryCount();
                int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
                // Both flags compare the current retry with the maximum. With maxRetryCount 3,
                // retryCount 2 gives nextRetryLast true and lastRetry false, and retryCount 3
                // gives the reverse.
                boolean nextRetryLast = retryCount == maxRetryCount - 1;
                boolean lastRetry = retryCount == maxRetryCount;

                // get requested (or better default) tracking options and fallback strategies
                JobOptions options = job.getJobOptions();

                // The NONE defaults stay in place for any job type other than BACKUP; only a
                // backup job copies its requested values from the job options.
                JobOptions.DIFFERENTIAL_TRACKING_MODE requestedTrackingMode = JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE;
                JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedTrackingFallbackMode = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE;
                JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedTrackingFallbackBehavior = JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE;
                if (job.getType() == Job.TYPE.BACKUP) {
                    requestedTrackingMode = options.getDifferentialTrackingMode();
                    requestedTrackingFallbackMode = options.getDifferentialTrackingFallbackMode();
                    requestedTrackingFallbackBehavior = options.getDifferentialTrackingFallbackBehavior();
                }

                List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ? Collections.emptyList() : dataCopyState.getPluginFailureReasonHistory();

                // select differential mode (selection based on requested tracking mode and constraints)
                AbstractGetDifferentialModeRequest differentialModeRequest =
                        new Office365GetDifferentialModeRequest()
                                .setSourceItem(vm)
                                .setTargetExists(targetExists)
                                .setJob(job)
                                .setHvType(job.getHvType())
                                .setActivity(activity)
                                .setNextLastRetry(nextRetryLast)
                                .setLastRetry(lastRetry)
                                .setPluginCallErrorHistory(pluginFailureReasonHistory)
                                .setRetryCount(retryCount)
                                .setRequestedMode(requestedTrackingMode)
                                .setRequestedFallbackMode(requestedTrackingFallbackMode)
                                .setRequestedFallbackBehavior(requestedTrackingFallbackBehavior);
                GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);

                // add results to job object context state
                jobObjectRunContext.addActionState(differentialModeResponse);

                // Retry is disabled here, unlike the thrown-error path below, which marks its
                // failure as retryable.
                if (!differentialModeResponse.isSuccess()) {
                    return RunJobObjectActionResponse
                            .failed(differentialModeResponse.getReason())
                            .setCanRetry(false);
                }
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse
                    .failed(t)
                    .setCanRetry(true);
        }
    }
}
