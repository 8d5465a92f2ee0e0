/*
 * Prepares a source object at the start of a replica failback run. Its custom state is always
 * cleared. When the job does not target the original location, its target vid is also cleared and
 * the step ends. Otherwise the object's source vid is treated as a replica vid and mapped back to
 * the replication source vid. If that VM exists in inventory and on the hypervisor, the matching
 * replication job object goes into the run context and collectInformationFromReplicationJob does
 * the work; otherwise collectInformationFromOriginalInfo does. Any throwable ends as a
 * non-retryable failure that carries its message.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply only the two information-gathering steps; run fixes when each is called and
 * what the context holds by then.
 */
public abstract class AbstractFailbackInitJobObject extends AbstractJobObjectAction implements SupportsMainJoRun {
    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private JobService jobService;

    /**
     * The job type is checked against this single-entry set before any source object state is
     * touched.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = request.getContext().getSourceObject();
            // Custom state is cleared on both branches, before the target location type is even
            // read.
            resetCustomState(sourceObject);
            JobOptions jobOptions = job.getJobOptions();
            // Only an original-location failback goes on to look up replication data; any other
            // location type just drops the current target vid.
            if (jobOptions.getTargetLocationType() != JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
                resetTargetJobObject(sourceObject);
                return RunJobObjectActionResponse.succeeded();
            }

            // A null result is allowed here: canGetInfoFromReplicationJob returns false for it, so
            // the run falls back to the original-info branch.
            String sourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
            if (canGetInfoFromReplicationJob(sourceVid)) {
                JobObject replicationJobObject = getReplicationJobObject(sourceObject);
                // getReplicationJobObject can return null (no single matching job, or a lookup
                // error), and that null is stored in the context as is.
                request.getContext().setReplicationJobObject(replicationJobObject);
                collectInformationFromReplicationJob(request, sourceVid);
            } else {
                collectInformationFromOriginalInfo(request);
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(false)
                    .setReason(t.getMessage());
        }
    }
    /**
     * Changes are made to the object returned by gr.reattach, which is then passed to gr.save; the
     * caller's reference is not what gets saved.
     */
    private void resetTargetJobObject(SourceObject sourceObject){
        sourceObject = gr.reattach(sourceObject);
        sourceObject.setTargetVid(null);
        gr.save(sourceObject);
    }
    private void resetCustomState(SourceObject sourceObject) {
        sourceObject = gr.reattach(sourceObject);
        sourceObject.setCustomState(null);
        gr.save(sourceObject);
    }

    /**
     * Returns true only when all four checks pass: the vid is non-null, it is a VM vid, the VM is
     * found in inventory, and the hypervisor reports that it exists.
     */
    private boolean canGetInfoFromReplicationJob(String sourceVid) {
        if (sourceVid == null
                || !InventoryTypeService.isVm(sourceVid)) {
            return false;
        }

        VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
        if (sourceVm == null) {
            return false;
        }
        try {
            return hypervisorDiscoveryService.exists(sourceVm);
        } catch (HypervisorDiscoveryServiceException e) {
            alerter.error(e);
            return false;
        }
    }

    /**
     * Finds REPLICATION jobs whose targets include this vid and requires exactly one; zero or
     * several matches, or any exception, give null.
     */
    private JobObject getReplicationJobObject(SourceObject sourceObject) {
        try {
            List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[]{sourceObject.getSourceVid()},
                    Job.TYPE.REPLICATION);
            if (sourceJobs.size() != 1) {
                // no single replication job maps to this vid
                return null;
            }
            Job job = sourceJobs.get(0);
            return jobService.getJobObjectFromTargetVid(job, sourceObject.getSourceVid());
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }


    /**
     * Exceptions thrown here are caught by run and turned into a non-retryable failure.
     */
    protected abstract void collectInformationFromReplicationJob(RunJobObjectActionRequest request, String sourceVid) throws Exception;

    protected abstract void collectInformationFromOriginalInfo(RunJobObjectActionRequest request) throws Exception;
}
