/*
 * Records on a replica VM where its source VM lives (inventory id, name, host id, configuration
 * location), together with the differential tracking options of the replication job. For a
 * replication run, the job object's own source VM supplies these values. For a replica failover
 * run, the job object's source id is treated as a replication target. The source VM and the job
 * options then come from the replication job that wrote to it. Any error is alerted and returned
 * as a failure that cannot be retried.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection or lookup of this bean a new instance.
 */
@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervApplyOriginalInfoToTargetObject";

    @Autowired
    private JobService jobService;

    /**
     * Only these two job types pass the check at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION,
            Job.TYPE.REPLICA_FAILOVER
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            // The type check comes before any inventory access. If it throws, the outer catch
            // turns that into a non-retryable failure.
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            gr.write(() -> {
                Job job = request.getContext().getJob();
                String sourceVid = sourceObject.getSourceVid();
                VirtualMachine sourceVm = null;
                // In failover the job object's source id points at a replica. The code looks up
                // the replication job that created that replica.
                if(job.getType() == Job.TYPE.REPLICA_FAILOVER) {
                    String replicationSourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceVid);
                    // If no replication source is found, or the source is not a VM, sourceVm stays
                    // null. Nothing is written, and the action still succeeds.
                    if (replicationSourceVid != null && InventoryTypeService.isVm(replicationSourceVid)) {
                        Pair<com.company.product.services.hypervisor.interfaces.VirtualMachine, Job> pair = jobService.getReplicationSourceVmAndJobFromTargetVid(sourceVid, Job.TYPE.REPLICATION);
                        sourceVm = (VirtualMachine) pair.getOne();
                        // The job is swapped so the tracking options copied below come from the
                        // replication job, not from the failover job.
                        job = pair.getTwo();
                    }
                } else {
                    if (InventoryTypeService.isVm(sourceVid)) {
                        sourceVm = InventoryUtils.get(gr, sourceVid);
                    }
                }
                // A null source VM means nothing is saved, yet the run still reports success.
                if (sourceVm != null) {
                    String originalVid = InventoryTypeService.toVid(sourceVm);
                    String originalName = sourceVm.getName();
                    String originalLuVid = InventoryTypeService.toVid(sourceVm.getHost());
                    String originalStoragePath = sourceVm.getConfigLocation();
                    VirtualMachine replicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                    // The existing OriginalInfo is reused when present. All seven fields below
                    // overwrite whatever an earlier run stored.
                    if (replicaVm.getOriginalInfo() == null) {
                        replicaVm.setOriginalInfo(new OriginalInfo());
                    }
                    replicaVm.getOriginalInfo()
                            .setVid(originalVid)
                            .setName(originalName)
                            .setLuVid(originalLuVid)
                            .setStoragePath(originalStoragePath)
                            .setDifferentialTrackingMode(job.getJobOptions().getDifferentialTrackingMode())
                            .setDifferentialTrackingFallbackMode(job.getJobOptions().getDifferentialTrackingFallbackMode())
                            .setDifferentialTrackingFallbackBehavior(job.getJobOptions().getDifferentialTrackingFallbackBehavior());
                    gr.save(replicaVm);
                }
            });
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

}
