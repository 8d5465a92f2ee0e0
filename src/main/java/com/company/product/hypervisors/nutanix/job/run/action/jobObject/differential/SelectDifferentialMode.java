/*
 * Chooses the differential tracking mode for a Nutanix VM in a backup or replication job. It
 * gathers the source VM, whether the target exists, where the run stands among its retries and the
 * earlier plugin failure reasons. It passes these with the job's tracking options to
 * NutanixDifferentialSelectionService. The response is stored as action state on the job object
 * context whether or not selection succeeded. A failed selection is returned as non-retryable,
 * while an exception is returned as retryable.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.differential.NutanixDifferentialSelectionService;
import com.company.product.hypervisors.nutanix.job.run.action.differential.call.NutanixGetDifferentialModeRequest;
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
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("NutanixSelectDifferentialMode")
@Scope("prototype")
public class SelectDifferentialMode extends AbstractJobObjectAction implements SupportsMainJoRun{
    /**
     * This value matches the component name, so the two must be changed together.
     */
    public static final String BEAN_NAME = "NutanixSelectDifferentialMode";
    @Autowired
    private NutanixDifferentialSelectionService differentialSelectionService;

    /**
     * Only backup and replication jobs are accepted by the assertSupportedJob check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            DataCopyExternalState dataCopyState = jobObjectRunContext.getActionState(DataCopyExternalState.class); //may be null

            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // The target is looked up by its VID, and the result tells the selection service
            // whether a target from an earlier run is present.
            boolean targetItemExists = InventoryUtils.exists(gr, sourceObject.getTargetVid());
            int retryCount = jobObjectRunContext.getRetryCount();
            int maxRetryCount = jobObjectRunContext.getMaxRetryCount();
            // For example, with maxRetryCount 3, retry 2 sets the before-last flag, retry 3 sets
            // the last flag, and retries 0 and 1 set neither. With maxRetryCount 0 the first run
            // already counts as the last one.
            boolean isBeforeLastRetry = retryCount == (maxRetryCount - 1);
            boolean isLastRetry = retryCount == maxRetryCount;
            // When there is no data-copy state, an empty list stands in so the request never
            // carries a null history.
            List<ExtendedCallResult.REASON> pluginFailureReasonHistory = dataCopyState == null ? Collections.emptyList() :  dataCopyState.getPluginFailureReasonHistory();

            JobOptions jobOptions = job.getJobOptions();
            AbstractGetDifferentialModeRequest differentialModeRequest = new NutanixGetDifferentialModeRequest()
                    .setSourceVm(sourceItem)
                    .setTargetExists(targetItemExists)
                    .setJob(job)
                    .setHvType(job.getHvType())
                    .setActivity(activity)
                    .setRequestedFallbackMode(jobOptions.getDifferentialTrackingFallbackMode())
                    .setRequestedMode(jobOptions.getDifferentialTrackingMode())
                    .setRequestedFallbackBehavior(jobOptions.getDifferentialTrackingFallbackBehavior())
                    .setNextLastRetry(isBeforeLastRetry)
                    .setLastRetry(isLastRetry)
                    .setPluginCallErrorHistory(pluginFailureReasonHistory)
                    .setRetryCount(retryCount);

            GetDifferentialModeResponse differentialModeResponse = differentialSelectionService.getDifferentialMode(differentialModeRequest);
            // The response is stored before the success check, so it is available even when
            // selection failed.
            jobObjectRunContext.addActionState(differentialModeResponse);
            if (!differentialModeResponse.isSuccess()) {
                // A selection failure returns the service's reason and is marked non-retryable,
                // unlike the exception path below.
                return RunJobObjectActionResponse.failed(differentialModeResponse.getReason()).setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any thrown failure is reported and returned as retryable.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
