/*
 * Free space check for replication and VM recovery jobs, run as a job action. It sums the virtual
 * disks each scheduled VM will write onto its target datastores and compares the result with each
 * datastore's free space and an optional user threshold. Data flows from the source objects whose
 * execution step is RUN, into a datastore map and a per-datastore disk list, then into a set of
 * failed datastores. Every VM with a disk on a failed datastore gets its step set to FAIL in the
 * shared ExecutionStepState map and raises an alarm. The action fails when all processed objects
 * failed or when any step throws.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError227;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Performs free disk space check on target datastores and marks VMs that would exceed it as failed.
 */
@Component(CheckDatastoreSpace.BEAN_NAME)
@Scope(value = "prototype")
public class CheckDatastoreSpace extends AbstractJobAction implements SupportsMainRun {

    @Autowired
    private JobService jobService;
    @Autowired
    private EventRenderingService eventRenderingService;
    /**
     * Job types accepted by assertSupportedJob in run; RECOVERY_VMS is also always treated as an
     * initial run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE);
    /**
     * Bean name under which the action is registered; prototype scope gives every lookup a fresh
     * instance.
     */
    public static final String BEAN_NAME = "VmwareCheckDatastoreSpace";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // Any exception or error, including a rejection from the two assert calls, is alerted and
        // turned into a failed response instead of propagating.
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);
            boolean failedForAllVms = runFreeSpaceCheck(jobRunContext, job);
            // VMs that failed one by one were already marked FAIL in their execution steps; the
            // action itself fails only when all of them did.
            if (failedForAllVms) {
                return RunJobActionResponse.failed(Lang.get("services.jobrunner.job.action.target.storage.free.space.check.failed.all"));
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Collects required info and runs free space check against them
     *
     * @param jobRunContext job run context
     * @param job job
     * @return a flag to tell whether all VMs have failed or not
     * @throws JobServiceException
     */
    private boolean runFreeSpaceCheck(JobRunContext jobRunContext, Job job) throws JobServiceException {
        // The step map is read here and later written to with put, so the FAIL marks land in the
        // same map held by the run context.
        ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
        Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();

        // Both stay null while the minimum free space check is disabled, which makes
        // isExceededFreeDiskSpaceOnDatastore return false, so only the remaining capacity test can
        // fail a datastore.
        Integer minFreeSpace = null;
        JobOptions.FREE_SPACE_TYPE freeSpaceType = null;
        if (job.getJobOptions().isEnabledTargetStorageMinimumFreeSpaceCheck()) {
            minFreeSpace = job.getJobOptions().getTargetStorageMinimumFreeSpace();
            freeSpaceType = job.getJobOptions().getTargetStorageMinimumFreeSpaceType();
        }

        // get the source objects in order
        List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);

        // collect datastore and virtual disk maps
        Map<String, List<VirtualDiskInfo>> vmDiskMap = new HashMap<>();
        // Both maps are keyed by target datastore vid and filled together: one Storage per
        // datastore, plus the disks of all processed VMs that map onto it.
        Map<String, Storage> datastoreMap = new HashMap<>();

        collectDatastoreAndVirtualDiskMaps(orderedList, jobObjectToStep, datastoreMap, vmDiskMap);

        // detect job run type
        // (initial, incremental, both)
        // incremental runs are checked only against the minimum free space threshold,
        // other runs are checked for remaining capacity on the storage (mixed runs also against the threshold)
        JOB_RUN_TYPE type = job.getType().equals(Job.TYPE.RECOVERY_VMS) ? JOB_RUN_TYPE.INITIAL : detectJobRunType(orderedList, jobObjectToStep);

        // get failed virtual disks
        Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap = getFailedVirtualDisks(
                datastoreMap, vmDiskMap, type, minFreeSpace, freeSpaceType);

        // Each collected datastore gets an entry even when none of its disks failed, so the map is
        // non-empty whenever a datastore was found. With no failed disks the set below is empty
        // and the final comparison is false, because at least one processed object contributed a
        // datastore.
        if (MapUtils.isNotEmpty(failedVirtualDiskMap)){
            // collect failed vms
            Set<String> failedSourceVids = collectFailedSourceObjectVids(failedVirtualDiskMap);

            // update execution steps
            updateExecutionStepState(failedSourceVids, jobObjectToStep);

            // create alarms for failed vms
            createAlarmFor(failedSourceVids, job);

            // return true if all source VMs has failed
            return failedSourceVids.size() == getTotalSourceObjectsWillBeProcessed(orderedList, jobObjectToStep);
        }
        // Reached when no processed VM has a virtual disk mapping with a target vid, so there is
        // nothing to check.
        return false;
    }

    /**
     * Replaces the metadata of every failed VM with a FAIL copy; the inner scan over all keys
     * matches only the key equal to failedJoId.
     */
    private void updateExecutionStepState(Set<String> failedSoVids, Map<String, ExecutionStepMetadata> jobObjectToStep) {
        failedSoVids.forEach(failedJoId -> {
            for (String soVid : jobObjectToStep.keySet()) {
                if (soVid.equals(failedJoId)) {
                    ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(soVid);
                    if (executionStepMetadata != null) {
                        jobObjectToStep.put(soVid, updateExecutionStepMetadata(executionStepMetadata));
                    }
                }
            }
        });
    }

    /**
     * The metadata is rebuilt rather than changed, keeping step id, source info and priority and
     * setting only the run type to FAIL.
     */
    private  ExecutionStepMetadata updateExecutionStepMetadata(ExecutionStepMetadata executionStepMetadata) {
        return new ExecutionStepMetadata(executionStepMetadata.getExecutionStepId(),
                executionStepMetadata.getSrcInfo(),
                ExecutionStepMetadata.RUN_TYPE.FAIL,
                executionStepMetadata.getPriority());
    }

    /**
     * Reduces the failed disks of all datastores to their owning VM vids; the set merges
     * duplicates when a VM has several disks or spans several failed datastores.
     */
    private Set<String> collectFailedSourceObjectVids(Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap) {
        Set<String> failedSourceVids = new HashSet<>();
        for (String datastoreVid : failedVirtualDiskMap.keySet()) {
            List<VirtualDiskInfo> failedVirtualDisks = failedVirtualDiskMap.get(datastoreVid);
            for (VirtualDiskInfo failedVirtualDisk : failedVirtualDisks) {
                failedSourceVids.add(failedVirtualDisk.getSourceVid());
            }
        }
        return failedSourceVids;
    }

    /**
     * Raises one EventError227 alarm per failed VM, using the VM item from the inventory and a
     * description built from the inherited activity.
     */
    private void createAlarmFor(Set<String> sourceVids, Job job) {
        for (String sourceVid : sourceVids) {
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);

            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError227(job, sourceItem, eventRenderingService.describe(activity, job.getHvType(), sourceVid)));
        }
    }

    /**
     * Tests each collected datastore on its own, using its current free space and capacity, and
     * returns the failed disks grouped by datastore vid.
     */
    private Map<String, List<VirtualDiskInfo>> getFailedVirtualDisks(Map<String, Storage> datastoreMap,
                                                                     Map<String, List<VirtualDiskInfo>> virtualDiskMap,
                                                                     JOB_RUN_TYPE type,
                                                                     Integer minFreeSpace,
                                                                     JobOptions.FREE_SPACE_TYPE freeSpaceType) {
        Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap = new HashMap<>();
        for (String datastoreVid : datastoreMap.keySet()) {

            Storage storage = datastoreMap.get(datastoreVid);
            // Never null, since collectDatastoreAndVirtualDiskMaps creates the Storage and the
            // disk list entries for a vid at the same time.
            List<VirtualDiskInfo> vmVirtualDisks = virtualDiskMap.get(datastoreVid);
            long datastoreFreeSpace = storage.getFreeSpace();
            long datastoreCapacity = storage.getCapacity();

            // collect failed virtual disks for that datastore
            collectFailedVirtualDisks(datastoreVid,
                    vmVirtualDisks,
                    failedVirtualDiskMap,
                    type,
                    datastoreFreeSpace,
                    datastoreCapacity,
                    minFreeSpace,
                    freeSpaceType);
        }

        return failedVirtualDiskMap;
    }

    private void collectFailedVirtualDisks(String datastoreVid,
                                           List<VirtualDiskInfo> vmVirtualDisks, Map<String, List<VirtualDiskInfo>> failedVirtualDiskMap,
                                           JOB_RUN_TYPE type, long datastoreFreeSpace,
                                           long datastoreCapacity,
                                           Integer minFreeSpace,
                                           JobOptions.FREE_SPACE_TYPE freeSpaceType) {

        // Used space is derived only so the threshold check can compute free space back from it;
        // remaining space starts as the current free space and shrinks with each planned copy.
        long datastoreUsedSpace = datastoreCapacity - datastoreFreeSpace;
        long datastoreRemainingSpace = datastoreFreeSpace;
        failedVirtualDiskMap.computeIfAbsent(datastoreVid, k -> new ArrayList<>());
        // Incremental runs do not charge any disk sizes: the datastore fails only if its current
        // free space is below the user threshold, and then all of its disks fail.
        if (JOB_RUN_TYPE.INCREMENTAL == type) {
            if (isExceededFreeDiskSpaceOnDatastore(datastoreUsedSpace, datastoreCapacity, minFreeSpace, freeSpaceType)) {
                failedVirtualDiskMap.get(datastoreVid).addAll(vmVirtualDisks);
            }
        } else {
            // Initial or mixed run case

            //  In initial case, datastoreFreeSpace is not getting affected
            //  There is no space difference between used space and freeSpace.
            //  This is why we update only datastoreRemainingSpace variable.
            for (int i = 0; i < vmVirtualDisks.size(); i++) {
                // Only disks of VMs with no target yet are charged, at their full allocated size;
                // KB times 1024 gives bytes, e.g. 10485760 KB removes 10737418240 bytes.
                VirtualDiskInfo virtualDiskInfo = vmVirtualDisks.get(i);
                if (virtualDiskInfo.isInitial()) {
                    // in bytes
                    datastoreRemainingSpace -= (virtualDiskInfo.getAllocatedInKb() * 1024L);
                }
            }
            // The && binds tighter, so the threshold only matters for BOTH runs. Example: 100 GiB
            // free and two initial disks of 60 GiB each leave -20 GiB, so every disk on that
            // datastore fails, including incremental ones in a mixed run. The threshold itself is
            // checked against current usage, not the space left after the copies.
            if (hasNotEnoughRemainingSpaceOnDatastore(datastoreRemainingSpace)
                    || JOB_RUN_TYPE.BOTH == type && isExceededFreeDiskSpaceOnDatastore(datastoreUsedSpace, datastoreCapacity, minFreeSpace, freeSpaceType)) {
                failedVirtualDiskMap.get(datastoreVid).addAll(vmVirtualDisks);
            }
        }
    }

    /**
     * Zero remaining space still passes; only a negative value, meaning the planned copies exceed
     * the free space, fails.
     */
    private boolean hasNotEnoughRemainingSpaceOnDatastore(long datastoreRemainingSpace) {
        return datastoreRemainingSpace < 0;
    }

    /**
     * Checks if free space dropped below given threshold.
     *
     * @param datastoreUsedSpace  - used space
     * @param datastoreCapacity   - storage capacity
     * @param minFreeSpace        - user input min free space (threshold value)
     * @param freeSpaceType type of 'minFreeSpace' (in percent, mb, gb)
     * @return true if free space is below threshold, false otherwise.
     */
    private boolean isExceededFreeDiskSpaceOnDatastore(long datastoreUsedSpace, long datastoreCapacity,
                                                       Integer minFreeSpace, JobOptions.FREE_SPACE_TYPE freeSpaceType) {
        if (minFreeSpace == null || freeSpaceType == null) {
            // threshold check is disabled
            return false;
        }

        // Equals the datastore's free space again, since used space was computed as capacity minus
        // free space.
        long freeSpace = datastoreCapacity - datastoreUsedSpace;
        switch (freeSpaceType) {
            case PERCENT:
                int percent = NumberUtils.percent(freeSpace, datastoreCapacity);
                return percent < minFreeSpace;
            case MB:
                // Bytes are converted with binary units and rounded to the nearest whole value;
                // e.g. 1610612736 bytes gives 1536 MB, or 1.5 GB rounded to 2 GB, so a 2 GB
                // threshold is not exceeded.
                long freeSpaceInMb = Math.round((freeSpace / 1024F) / 1024F);
                return freeSpaceInMb < minFreeSpace;
            case GB:
                long freeSpaceInGb = Math.round((freeSpace / 1024F) / 1024F / 1024F);
                return freeSpaceInGb < minFreeSpace;
            default:
                // Reached only for a FREE_SPACE_TYPE other than PERCENT, MB or GB; run catches the
                // exception and fails the whole action.
                throw new FeatureNotSupportedException("Unsupported free space type: " + freeSpaceType);
        }
    }

    /**
     * Collects datastore and virtual disk map.
     *
     * @param sourceObjects      source objects
     * @param jobObjectToStep    job object to step map(just for filtering)
     * @param datastoreMap       datastore datastoreMap
     * @param virtualDiskMap virtual disk map
     */
    private void collectDatastoreAndVirtualDiskMaps(List<SourceObject> sourceObjects,
                                                    Map<String, ExecutionStepMetadata> jobObjectToStep,
                                                    Map<String, Storage> datastoreMap,
                                                    Map<String, List<VirtualDiskInfo>> virtualDiskMap) {
        // Only source objects whose step is RUN contribute, so VMs already set to any other run
        // type do not consume datastore space.
        for (SourceObject so : sourceObjects) {
            if (!willBeProcessed(jobObjectToStep, so)) {
                continue;
            }

            if (InventoryTypeService.isVm(so.getSourceVid()) && so.getComponentMappings() != null) {
                // A VM with a blank target vid counts as initial, and all of its disks inherit
                // that flag.
                boolean isInitial = StringUtils.isBlank(so.getTargetVid());
                String sourceVid = so.getSourceVid();
                Long joId = so.getId();
                for (ComponentMapping componentMapping : so.getComponentMappings()) {
                    String targetVid = componentMapping.getTargetVid();

                    // A mapping without a target vid has no datastore to check against.
                    if (targetVid == null) {
                        continue;
                    }

                    if (InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid())) {
                        // The target vid of a virtual disk mapping is used as the datastore key,
                        // and its Storage is loaded only once however many disks map to it.
                        datastoreMap.computeIfAbsent(targetVid, k -> InventoryUtils.get(gr, targetVid));

                        virtualDiskMap.computeIfAbsent(targetVid, k -> new ArrayList<>());
                        // The space charged is the source disk's full allocated size in KB.
                        VmVirtualDisk virtualDisk = InventoryUtils.get(gr, componentMapping.getSourceVid());
                        VirtualDiskInfo virtualDiskInfo = new VirtualDiskInfo(sourceVid,
                                joId,
                                virtualDisk.getAllocatedInKb(),
                                isInitial);
                        virtualDiskMap.get(targetVid).add(virtualDiskInfo);
                    }
                }
            }
        }
    }

    /**
     * Detects current job type.
     * This method is used for cases where job has both types at the same time. e.g initial and incremental
     *
     * @param sourceObjects source objects
     * @param jobObjectToStep job object to step map(used only for filtering)
     * @return run job type
     */
    private JOB_RUN_TYPE detectJobRunType(List<SourceObject> sourceObjects, Map<String, ExecutionStepMetadata> jobObjectToStep) {
        // Counts the processed objects and those with a blank target vid. For example, 3 processed
        // with 1 blank gives BOTH, 0 blank gives INCREMENTAL and 3 blank gives INITIAL; with none
        // processed both counts are 0 and INITIAL is returned.
        int initialJos = 0;
        int allJos = 0;
        for (SourceObject so : sourceObjects) {
            if (!willBeProcessed(jobObjectToStep, so)) {
                continue;
            }
            allJos++;
            if (StringUtils.isBlank(so.getTargetVid())) {
                initialJos++;
            }
        }
        return initialJos == allJos ? JOB_RUN_TYPE.INITIAL : initialJos == 0 ? JOB_RUN_TYPE.INCREMENTAL : JOB_RUN_TYPE.BOTH;
    }

    /**
     * Counts processed objects of any type, VMs or not, as the total that the failed VM count is
     * compared with in runFreeSpaceCheck.
     */
    private int getTotalSourceObjectsWillBeProcessed(List<SourceObject> sourceObjects, Map<String, ExecutionStepMetadata> jobObjectToStep) {
        int totalCount = 0;
        for (SourceObject so : sourceObjects) {
            if (!willBeProcessed(jobObjectToStep, so)) {
                continue;
            }
            totalCount++;
        }
        return totalCount;
    }

    /**
     * A source object without step metadata is treated as not processed.
     */
    private boolean willBeProcessed(Map<String, ExecutionStepMetadata> jobObjectToStep, SourceObject so) {
        ExecutionStepMetadata metadata = jobObjectToStep.get(InventoryTypeService.toVid(so));

        return metadata != null && metadata.getRunType() == ExecutionStepMetadata.RUN_TYPE.RUN;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight of 1, whatever the number of VMs or datastores.
        return 1;
    }



    /**
     * INITIAL when every processed object lacks a target, INCREMENTAL when none does, and BOTH
     * otherwise; this choice decides which tests collectFailedVirtualDisks applies.
     */
    private enum JOB_RUN_TYPE {
        INITIAL, INCREMENTAL, BOTH
    }

    /**
     * One disk of a processed VM as charged against a target datastore. It holds the owning VM vid
     * used to mark failures, the allocated size in KB and whether its VM had no target yet.
     */
    private static class VirtualDiskInfo {

        private String sourceVid;
        private Long joId;
        private long allocatedInKb;
        // is initial type job?
        private boolean initial;

        public VirtualDiskInfo(String sourceVid, Long joId, long allocatedInKb, boolean initial) {
            this.sourceVid = sourceVid;
            this.joId = joId;
            this.allocatedInKb = allocatedInKb;
            this.initial = initial;
        }

        public String getSourceVid() {
            return sourceVid;
        }

        public Long getJoId() {
            return joId;
        }

        public long getAllocatedInKb() {
            return allocatedInKb;
        }

        public boolean isInitial() {
            return initial;
        }
    }

}
