/*
 * run reads the IctJobObjectState that the precondition step stored in the job object context,
 * resolves the source item, and hands it, with the subclass's volatile object type and identifier,
 * to JobRunPreConditionsService for removal.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Removes temporary snapshots left on the source VM by earlier runs. It runs after the
 * preconditions and acts only when their ICT check reported such snapshots.
 */
public abstract class AbstractRemoveSourceVmTemporarySnapshots extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Does the actual snapshot removal; this class only decides whether to call it and with which
     * arguments.
     */
    @Autowired
    protected JobRunPreConditionsService jobRunPreConditionsService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            IctJobObjectState ictState = context.getActionState(IctJobObjectState.class);
            // No state, no stored response, or a response without the volatile snapshot flag all
            // mean skipped, so this action does nothing unless the ICT check reported the flag.
            if (ictState == null || ictState.getLastResponse() == null
                    || !ictState.getLastResponse().hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT)) {
                return RunJobObjectActionResponse.skipped();
            }

            Identifiable sourceItem = InventoryUtils.getExisting(gr, context.getSourceObject().getSourceVid());
            // Both subclass hooks get the same source item, so the type and the identifier refer
            // to one VM.
            jobRunPreConditionsService.removeSourceVmTemporarySnapshots(sourceItem, getSnapshotVolatileObjectType(sourceItem),
                    getSourceVolatileObjectIdentifier(sourceItem));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable is reported to the alerter and returned as a retryable failure.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Returns the volatile object type of the source's temporary snapshots.
     */
    protected abstract HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem);

    /**
     * Returns the identifier the snapshots' volatile objects are kept under.
     */
    protected abstract String getSourceVolatileObjectIdentifier(Identifiable sourceItem);
}
