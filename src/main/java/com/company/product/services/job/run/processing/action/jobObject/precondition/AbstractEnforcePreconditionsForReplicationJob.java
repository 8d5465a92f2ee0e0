/*
 * run checks the job type, then runs the ICT check on the reattached source object and stops on a
 * FAIL or SKIP result. Otherwise it compares the target location through the subclass hook and,
 * when the location moved, swaps the context's source object for one that no longer refers to a
 * replica. Subclasses supply only that location comparison.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicaRemovedEvent;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Preconditions of a replication job object, checked after the lock. Besides the ICT check, a
 * replica whose target location was moved by an edit is dropped from the job object, so the data
 * copy creates a new replica in the new location.
 */
public abstract class AbstractEnforcePreconditionsForReplicationJob extends AbstractEnforcePreconditions {

    /**
     * The only job type run accepts; any other makes assertSupportedJob throw.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // The source item is looked up once and used both for the ICT check and for the
            // replica-removed event.
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
            // FAIL and SKIP both carry the ICT reason and the retry flag from the response; any
            // other result goes on to the location check.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry()).setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry()).setReason(Lang.get("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            // Only an object that already has a replica, shown by a target vid, can have a moved
            // location.
            if (sourceObject.getTargetVid() != null && isTargetLuDifferent(sourceObject)) {
                // The context must get the returned object, so later actions of this run see no
                // target vid and no custom state.
                jobObjectRunContext.setSourceObject(forgetReplica(job, sourceObject, sourceItem));
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any throwable, including an unsupported job type, ends as a retryable failure.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The replica stays on the hypervisor; the job object only stops using it.
     */
    private SourceObject forgetReplica(Job job, SourceObject sourceObject, Identifiable sourceItem) throws Exception {
        // Read before the write below sets the target vid to null.
        Identifiable replica = InventoryUtils.get(gr, sourceObject.getTargetVid());
        // Custom state is cleaned up through the utility service before the saved field is
        // cleared.
        jobOperationUtilityService.cleanupCustomState(job, sourceObject);
        gr.write(() -> {
            SourceObject so = gr.reattach(sourceObject);
            so.setCustomState(null);
            so.setTargetVid(null);
            gr.save(so);
        });
        // The event is sent only when a replica was found for the target vid.
        if (replica != null) {
            notification(new ReplicaRemovedEvent(job, sourceItem, replica,
                    Lang.get("services.jobrunner.jo.action.preconditions.replica.location.changed")));
        }
        // Reattached again so the caller gets the state saved by the write.
        return gr.reattach(sourceObject);
    }

    /**
     * Tells whether an edit moved the replica's target location away from where the replica is.
     */
    protected abstract boolean isTargetLuDifferent(SourceObject sourceObject);
}
