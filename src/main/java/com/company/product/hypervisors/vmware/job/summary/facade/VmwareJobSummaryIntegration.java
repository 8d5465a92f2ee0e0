/*
 * collect fills a job's summary DTO with summed source sizes and a disk count, and records target
 * storages in the summary context, for the job types that write to target storages. getSummaryInfo
 * builds the summary of a single job object inside a job. When that object has no target yet, it
 * supplies a placeholder target built by createMappedItemDtoForNew. collectJobObjectInfo gives the
 * identity of a VM for savepoint listings. collect and getSummaryInfo both turn every failure into
 * JobSummaryServiceException, including the unsupported-type exceptions they throw themselves.
 */
package com.company.product.hypervisors.vmware.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job summary integration for VMware jobs. It sums source disk sizes, accounts target storages and
 * builds the summaries of job objects; transporters are accounted as the base class does.
 */
@Component
public class VmwareJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * Read-only transaction that is not marked for rollback on any throwable. The catch below
     * rewraps whatever escapes.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            // A job type not listed is rejected. A null type makes this enum switch throw
            // NullPointerException, which is wrapped like any other failure.
            switch (job.getType()) {
                case REPLICATION:
                case REAL_TIME_REPLICATION:
                case RECOVERY_VMS:
                case FLASH_BOOT:
                case REPLICA_FAILOVER:
                case REAL_TIME_REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // Only a tape backup restored to a VM has target storages.
                    if (job.isRecoveryTapeBackupToVm()) {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // fromVid splits the resource vid into a pair. Its first part is looked up as a
            // resource type, and the whole pair is used later to load the object.
            final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            final ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            // Only the job objects of a job have a summary here.
            if (resourceNonHvType != ResourceConstants.TYPE.JOB_OBJECT
                    || containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                throw new FeatureNotSupportedException("resource type is not supported");
            }
            JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
            // A job object that already has a target vid passes null as the mapped item. One
            // without a target vid gets a placeholder instead. jeStepVid may be null and is passed
            // through unchanged.
            return jobObjectSummaryService.createJobObjectSummary(jo, jo.getTargetVid() == null ? createMappedItemDtoForNew(jo) : null, jeStepVid);
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * A VMware VM is told by its BIOS uuid and its instance uuid.
     */
    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // A null source also fails this instanceof test. The message then says null instead of
        // calling toVid on it.
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
        }
        VirtualMachine vm = (VirtualMachine) sourceItem;
        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(vm), vm.getName(), vm.getUuid(), vm.getInstanceUuid());
    }

    /**
     * The target of a VM the job has yet to create: no vid, no size or savepoints, and the target
     * LU (else the target datastore) as its parent.
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        // Groups the object's component mappings by mapped type. Networks and storages are read
        // from this map below, and either is null when no mapping of that type exists.
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        // The target LU wins over the target datastore. Example: with both vids set, the LU is the
        // parent; with neither set, the parent name and vid both stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        // The null checks below cover both cases: no target vid at all, and a lookup that returns
        // nothing.
        Identifiable mappedTarget = null == targetVid ? null : InventoryUtils.get(gr, targetVid);
        // Nothing exists yet, so the size is 0 KB, the power state is unknown and the savepoint
        // count is zero. Only the savepoint timestamp is asked of the summary service.
        return new MappedItemDto().setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS))
                .setStorages(mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES))
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
    }

    /**
     * Sums the sizes in KB of the marked disks of every job object, and accounts the datastores
     * of the mapped disks that are not skipped and the object's own target datastore.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        // Sizes are summed as long KB, so totals over many large disks stay in range. Example:
        // objects with 100 and 250 KB capacity give a sources size of 350.
        long sourcesSizeKb = 0;
        long sourcesAllocatedSizeKb = 0;
        int diskCount = 0;
        for (JobObject jobObject : job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            sourcesSizeKb += response.getCapacityInKb();
            sourcesAllocatedSizeKb += response.getAllocatedInKb();
            diskCount += response.getDiskCount();
            // Only a mapping whose source is a virtual disk and that is not skipped accounts its
            // target's current vid, so a skipped disk adds no storage.
            for (ComponentMapping cm : jobObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                    context.accountStorage(cm.getTargetCurrentVid());
                }
            }
            // The object's own target storage is accounted once per object, on top of its disks'
            // storages.
            context.accountStorage(jobObject.getTargetStorageCurrentVid());
        }
        dto.setSourcesSize(sourcesSizeKb).setSourcesAllocatedSize(sourcesAllocatedSizeKb).setDiskCount(diskCount);
    }
}
