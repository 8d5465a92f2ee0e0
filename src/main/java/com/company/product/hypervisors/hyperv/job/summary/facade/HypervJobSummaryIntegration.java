/*
 * Supplies the Hyper-V side of job summaries. It totals source sizes and disk counts for supported
 * job types and reports the target storage each job object uses to the summary context. It builds
 * summary DTOs for job objects inside a job and for Hyper-V path resources. It also describes
 * source VMs for savepoint listings and resolves fixed transporters from the Hyper-V host a VM or
 * target is on. Collect and summary failures are wrapped in JobSummaryServiceException.
 * Transporter and path lookup failures are sent to the alerter instead.
 */
package com.company.product.hypervisors.hyperv.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.hypervisors.hyperv.job.summary.facade.dto.PathSummaryDto;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostServiceException;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HypervJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * Receives lookup failures that are logged and skipped rather than failing the whole summary.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected HypervTransporterHostService hypervTransporterHostService;

    @Autowired
    protected PathService pathService;

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
        try {
            // Only the listed job types get storage info. Tape recovery gets it only when
            // restoring to a VM, and other tape recoveries leave the dto untouched. Every other
            // type throws, and the catch below wraps that too.
            switch (job.getType()) {
                case REPLICATION:
                case RECOVERY_VMS:
                case FLASH_BOOT:
                case REPLICA_FAILOVER:
                case REPLICA_FAILBACK:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    if (job.isRecoveryTapeBackupToVm()) {
                        processStorageInfo(context, dto, job);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("the job type is not supported");
            }
        } catch (Throwable t) {
            // Catches Throwable, so errors and unchecked exceptions also leave as
            // JobSummaryServiceException.
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
        try {
            // The vid is split into a type prefix and a numeric id. The prefix is first matched
            // against generic resource types, and only when that yields null is it treated as a
            // Hyper-V type.
            Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            Object dto;
            if (resourceNonHvType != null) {
                switch (resourceNonHvType) {
                    case JOB_OBJECT:
                        // Job object summaries are served only in the context of a job container,
                        // so a null or non-job container is rejected.
                        if (containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                            throw new FeatureNotSupportedException("request type is not supported");
                        }
                        JobObject jo = (JobObject) InventoryUtils.getExisting(gr, vidInfo);
                        dto = createJobObjectSummary(jo, jeStepVid);
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            } else {
                // Enum valueOf throws IllegalArgumentException for a prefix matching no constant,
                // and that is wrapped like the other failures.
                HypervConstants.TYPE resourceType = HypervConstants.TYPE.valueOf(vidInfo.getOne());
                switch (resourceType) {
                    case HYPERV_PATH:
                        dto = createPathSummary(resourceVid);
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            }
            return dto;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    @Override
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
        // The null case is checked first so the message never calls toVid on null.
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
        }

        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(), ((VirtualMachine) sourceItem).getBiosSerialNumber(), ((VirtualMachine) sourceItem).getBiosGuid());
    }

    @Override
    protected boolean isJobUsesTransporters(Job job) {
        // Replica failover is the only job type reported as not using transporters.
        return job.getType() != Job.TYPE.REPLICA_FAILOVER;
    }

    @Override
    protected boolean areSourceTransportersFixed(Job job) {
        // Both sides are fixed because a Hyper-V transporter is bound to a host, and the id is
        // resolved per host below.
        return true;
    }

    @Override
    protected boolean areTargetTransportersFixed(Job job) {
        return true;
    }

    @Override
    protected Long getFixedSourceTransporterId(Identifiable sourceItem, String targetStorageCurrentVid) {
        // The source transporter comes from the VM's own host. A lookup failure is alerted and
        // yields null, the same result as a non-VM source.
        if (sourceItem instanceof VirtualMachine) {
            try {
                return hypervTransporterHostService.getTransporterIdOnHypervHost(((VirtualMachine) sourceItem).getHost());
            } catch (HypervTransporterHostServiceException e) {
                alerter.error(e);
                return null;
            }
        }

        return null;
    }

    @Override
    protected Long getFixedTargetTransporterId(Identifiable targetLu) {
        // Null and non-host targets both yield null, and so does a failed lookup after it is
        // alerted.
        if (targetLu != null && targetLu instanceof HypervHost) {
            try {
                return hypervTransporterHostService.getTransporterIdOnHypervHost((HypervHost) targetLu);
            } catch (HypervTransporterHostServiceException e) {
                alerter.error(e);
                return null;
            }
        }

        return null;
    }

    /**
     * Describes a target VM that does not exist yet. It has no vid, zero size, unknown power state
     * and no savepoints. Its networks and storages come from the component mappings, and its
     * parent is the mapped target LU or storage.
     */
    private MappedItemDto createMappedItemDtoForNew(JobObject jobObject) {
        MappedItemDto targetDto = new MappedItemDto();
        Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(jobObject.getComponentMappings());
        Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);
        Identifiable mappedTarget = null;
        // The target LU vid takes precedence over the target storage vid. When both are null, the
        // parent name and vid stay null.
        String targetVid = null != jobObject.getTargetLuVid() ? jobObject.getTargetLuVid() : jobObject.getTargetStorageVid();
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }
        targetDto.setVid(null)
                .setName(jobObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(null ==  mappedTarget ? null : mappedTarget.getName())
                .setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks(mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(jobObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
        return targetDto;
    }

    private JobObjectSummaryDto createJobObjectSummary(JobObject jobObject, String jeStepVid) {
        MappedItemDto targetDto = null;
        // The placeholder is built only while the object has no target vid. Otherwise null is
        // passed and the shared service describes the existing target.
        if (null == jobObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(jobObject);
        }
        return jobObjectSummaryService.createJobObjectSummary(jobObject, targetDto, jeStepVid);
    }

    private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
        // Sizes are summed in KB as longs across all job objects. For example, objects of 10 GB
        // and 20 GB add up to 31457280 KB.
        long sourcesSizeKb = 0;
        long sourcesAllocatedSizeKb = 0;
        int diskCount = 0;

        for (JobObject jobObject : job.getObjects()) {
            GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
            sourcesSizeKb += response.getCapacityInKb();
            sourcesAllocatedSizeKb += response.getAllocatedInKb();
            diskCount += response.getDiskCount();

            // When restoring to the original location, the storage counted is the path on the
            // replica's original host, found by the original storage path name. It is not the job
            // object's mapped targets.
            if (job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
                VirtualMachine repicaVm = InventoryUtils.get(gr, jobObject.getSourceVid());
                // If the VM is gone or has no original info, nothing is accounted for this object,
                // though its sizes were already added.
                if (repicaVm != null && repicaVm.getOriginalInfo() != null) {
                    OriginalInfo originalInfo = repicaVm.getOriginalInfo();
                    try {
                        HypervHost host = InventoryUtils.get(gr, originalInfo.getLuVid());
                        Path path = pathService.getByNameAndHost(originalInfo.getStoragePath(), host);
                        if (path != null) {
                            context.accountStorage(InventoryTypeService.toVid(path));
                        }
                    } catch (HypervDiscoveryServiceException e) {
                        this.alerter.error(e);
                    }
                }
            } else {
                accountUsedStorage(context, jobObject);
            }
        }

        // Totals are written once after the loop. A job with no objects reports zeros.
        dto.setSourcesSize(sourcesSizeKb).setSourcesAllocatedSize(sourcesAllocatedSizeKb).setDiskCount(diskCount);
    }

    private void accountUsedStorage(SummaryContext context, JobObject jobObject) {
        for (ComponentMapping cm : jobObject.getComponentMappings()) {
            // Only virtual disks that are not skipped count, using the current vid of their
            // target.
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                context.accountStorage(cm.getTargetCurrentVid());
            }
        }

        // The object's target storage is accounted as well, even when no disk mapping qualified.
        context.accountStorage(jobObject.getTargetStorageCurrentVid());
    }

    private Object createPathSummary(String vid) {
        PathSummaryDto dto = new PathSummaryDto();
        // The path vid must resolve to an object that is both Storage and Hierarchical. Its
        // parent's name becomes the location, and the type is detected from the path name.
        Storage storage = (Storage) InventoryUtils.getExisting(gr, vid);
        Hierarchical parent = ((Hierarchical) storage).getParent();

        dto.setFree(storage.getFreeSpace()).setSize(storage.getCapacity())
                .setLocation(((Identifiable) parent).getName())
                .setType(HypervUtils.detectPathType(storage.getName()));

        return dto;
    }

}
