/*
 * Builds the physical-machine parts of job summaries, source-object info for savepoint listings,
 * and the transporter settings that the inherited summary logic asks for. collect adds total
 * source size and disk count to a job's info DTO and records the used target storages in the
 * shared SummaryContext, but only for the job types it accepts. getSummaryInfo reads a resource
 * vid and, for a job object inside a job, builds its summary. When that object has no target yet,
 * it first assembles a placeholder target DTO from the object's component mappings. Most failures
 * in the two transactional entry points are rethrown as JobSummaryServiceException.
 */
package com.company.product.hypervisors.physical.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PhysicalJobSummaryIntegration extends AbstractJobSummaryIntegration {

    @Autowired
    protected PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Runs in a read-only transaction marked not to roll back on any Throwable, so a failed
     * summary never forces a rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            // REPLICATION, RECOVERY_VMS and FLASH_BOOT always collect storage info. Any other type
            // is rejected, except tape recovery, which may simply leave the DTO unchanged.
            switch (job.getType()) {
                case REPLICATION:
                case RECOVERY_VMS:
                case FLASH_BOOT:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // Tape recovery only counts storage when the tape backup is restored to a VM;
                    // otherwise it returns without touching the DTO and without an error.
                    if(job.isRecoveryTapeBackupToVm()) {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            // Every failure, including the FeatureNotSupportedException for an unsupported job
            // type, reaches callers wrapped in the checked summary exception.
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The vid is split into a type string and a numeric id, and the type string is matched
            // against the resource type constants; an unknown type gives null.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (resourceNonHvType == null) {
                throw new FeatureNotSupportedException("resource type is not supported");
            }
            Object dto;
            switch (resourceNonHvType) {
                case JOB_OBJECT: {
                    // A job object is only summarised inside a job container. A null container or
                    // a container of another type is refused.
                    if (containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                        JobObject jo = InventoryUtils.getExisting(gr, vidInfo);
                        dto = createJobObjectSummary(jo, jeStepVid);
                    } else {
                        throw new FeatureNotSupportedException("request type is not supported");
                    }
                    break;
                }
                default:
                    throw new FeatureNotSupportedException("resource type is not supported");
            }
            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // Accepts only PhysicalMachine sources. A null source is reported as "null" so the error
        // message itself cannot fail. This exception is thrown as is, not wrapped.
        if (!(sourceItem instanceof PhysicalMachine)) {
            throw new FeatureNotSupportedException("unsupported source: " +
                    (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
        }

        // The job object info carries the vid, the name, the BIOS GUID and the UUID of the
        // physical machine, in that order.
        return new ListJobSavepointsResponse.JobObjectInfo(
                InventoryTypeService.toVid(sourceItem),
                sourceItem.getName(),
                ((PhysicalMachine)sourceItem).getBiosGuid(),
                ((PhysicalMachine)sourceItem).getUuid()
        );
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // Every job type uses transporters except REPLICA_FAILOVER.
        return (job.getType() != Job.TYPE.REPLICA_FAILOVER);
    }

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        // Source transporters are fixed for every physical job; the ID comes from
        // getFixedSourceTransporterId.
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }

    /**
     * targetStorageCurrentVid is not used: the transporter is looked up only from the physical
     * machine. The method returns null for any other source type, or when the lookup throws.
     */
    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        if (sourceItem instanceof PhysicalMachine) {
            try {
                Long transporterHostId = physicalTransporterHostService.getTransporterIdOnPhysicalMachine((PhysicalMachine)sourceItem);
                return transporterHostId;
            } catch (PhysicalTransporterHostServiceException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a target DTO for a job object that has no target yet. It has no vid, size 0, unknown
     * power state and 0 savepoints, and it takes its name, storages, networks and parent from the
     * object's own settings.
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);
        Identifiable mappedTarget = null;
        // A target LU vid, when present, takes priority over the target storage vid as the parent
        // of the new item. With neither set, the parent name and vid stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }

        targetDto.setVid(null)
                .setName(jobObject.getTargetName()).setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null == mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
        return targetDto;
    }

    /**
     * Adds up the capacity and disk count of every job object. For example, objects of 1048576 KB
     * with 2 disks and 524288 KB with 1 disk give 1572864 KB and 3 disks. Each object's storages
     * are also recorded in the context.
     */
    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        long sourcesSizeKb = 0;
        int diskCount = 0;
        for (JobObject jobObject : job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);

            sourcesSizeKb += response.getCapacityInKb();
            diskCount += response.getDiskCount();
            accountUsedStorage(context, jobObject);
        }
        // The totals are written only after the loop, so a job with no objects sets a size of 0
        // and a disk count of 0.
        dto.setSourcesSize(sourcesSizeKb).setDiskCount(diskCount);
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // A placeholder target DTO is only built when the target vid is null; otherwise null is
        // passed and the shared service builds the summary from the existing target.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    private void accountUsedStorage(SummaryContext context, JobObject jobObject) {
        for (ComponentMapping cm : jobObject.getComponentMappings()) {
            // Only mappings whose source is a virtual disk and that are not skipped count their
            // current target storage.
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                context.accountStorage(cm.getTargetCurrentVid());
            }
        }
        // The object's own current target storage is recorded after the per-disk storages,
        // whatever the mappings were.
        context.accountStorage(jobObject.getTargetStorageCurrentVid());
    }

}
