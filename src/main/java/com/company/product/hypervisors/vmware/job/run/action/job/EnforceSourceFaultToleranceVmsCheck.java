/*
 * Checks fault tolerance on the source VMs of backup and replication jobs, except replication from
 * backup, which is skipped. Source VMs with fault tolerance config are collected, refreshed
 * together in one discovery call, and passed one by one to the fault tolerance service to find
 * their primary VM. A VM with no detectable primary has its VID marked as initially failed in the
 * run context and its name added to a single alarm event. A VM reported as secondary has its job
 * object repointed at the primary, and the run context's substitute map records the pair. VMs
 * without fault tolerance config are left as they are.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.services.core.progress.DummyStopListener;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.jobObject.events.EventFt1;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.product.services.event.EventConstants.SOURCE.JOB;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static com.company.product.services.job.management.core.model.Job.TYPE.BACKUP;
import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICATION;
import static com.company.product.utils.CollectionUtils.set;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Checks fault tolerant source VMs: secondary VMs are substituted by their primary VMs,
 * VMs without a detectable primary VM are marked as failed.
 */
@Component(EnforceSourceFaultToleranceVmsCheck.BEAN_NAME)
@Scope(SCOPE_PROTOTYPE)
public class EnforceSourceFaultToleranceVmsCheck extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "VmwareEnforceSourceFaultToleranceVmsCheck";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private JobObjectService jobObjectService;
    @Autowired
    private FaultToleranceService faultToleranceService;
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Only replication and backup jobs pass the support check.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = set(REPLICATION, BACKUP);

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            job = gr.reattach(job);
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            if (jobService.isReplicationFromBackup(job)) {
                return RunJobActionResponse.skipped();
            }
            // Source objects come in execution order, but they are then keyed in a HashMap, so the
            // later loop does not keep that order.
            List<SourceObject> sourceObjects = jobService.resolveExecutionOrder(job);

            List<String> unsupportedFtVMs = new ArrayList<>();
            // Holds only the source objects whose VM has fault tolerance config, each mapped to
            // its VM.
            Map<SourceObject, SourceItem> mapJoFTVm = new HashMap<>();
            for (SourceObject sourceObject : sourceObjects) {
                VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getSourceVid());
                FaultToleranceConfigInfo ftInfo = sourceVm.getFaultToleranceConfigInfo();
                if (ftInfo == null) {
                    continue; // VM doesn't participate in FT
                }
                mapJoFTVm.put(sourceObject, sourceVm);
            }

            if (!mapJoFTVm.isEmpty()) {
                // One refresh covers every fault tolerant VM, and it runs only when at least one
                // exists, so jobs without fault tolerance make no discovery call.
                hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(mapJoFTVm.values(), DummyStopListener.INSTANCE));
            }

            for (Map.Entry<SourceObject, SourceItem> joFTVm : mapJoFTVm.entrySet()) {
                SourceObject so = joFTVm.getKey();
                // Each VM is passed through gr.reattach after the refresh before its VID is
                // computed and its primary is looked up.
                VirtualMachine sourceFTVm = (VirtualMachine) gr.reattach(joFTVm.getValue());
                String sourceFTVmVid = toVid(sourceFTVm);

                // The first element is the primary VM, or null when none is found; the second is
                // true when the source VM itself is a secondary and must be replaced.
                Pair<VirtualMachine, Boolean> primaryVm = faultToleranceService.detectPrimaryVm(sourceFTVm);

                // With no primary the VM is not processed further: its VID is recorded as
                // initially failed and its name is kept for the alarm below.
                if (primaryVm.getOne() == null) {
                    unsupportedFtVMs.add(sourceFTVm.getName());
                    jobRunContext.addToInitiallyFailedSourceVids(sourceFTVmVid);
                } else if (primaryVm.getTwo()) { // If secondary substitute it
                    String primaryVid = toVid(primaryVm.getOne());
                    alerter.l7info("vmware.services.jobrunner.job.action.ft.source.update.component.mapping",
                            primaryVm.getOne().getName());
                    jobObjectService.updateJobObject(so, primaryVm.getOne());
                    // Keyed by the primary VID with the replaced secondary VID as value, so later
                    // steps can map the primary back to the VM the job was configured with.
                    jobRunContext.addToSubstituteMap(primaryVid, sourceFTVmVid);
                }
            }

            // All VMs without a primary go into one alarm; for example two such VMs give one
            // EventFt1 naming both, and the action still returns succeeded.
            if (!unsupportedFtVMs.isEmpty()) {
                alerter.alarmError(JOB, new EventFt1(job, eventRenderingService.describe(activity, job.getHvType()).getAction(false), unsupportedFtVMs.toArray(new String[0])));
            }

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Relative weight of this action in the main run.
        return 1;
    }
}
