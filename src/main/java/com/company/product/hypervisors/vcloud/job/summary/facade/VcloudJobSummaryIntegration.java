/*
 * Supplies vCloud job-summary data to the shared summary framework: storage totals for
 * replication, flash-boot and VM-recovery jobs, per-item summaries looked up by vid, savepoint
 * info for VMs, source type names and object counts. collect walks a job's source objects, adds
 * their capacity, allocated size and disk count to the JobInfoDto, and registers each target
 * storage vid with the SummaryContext. getSummaryInfo reads the type part of a resource vid and
 * sends it to the builder for a job object, a datastore or a storage profile. Both transactional
 * entry points rethrow every failure wrapped in JobSummaryServiceException.
 */
package com.company.product.hypervisors.vcloud.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterAware;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.summary.facade.dto.DatastoreSummaryDto;
import com.company.product.hypervisors.vcloud.job.summary.facade.dto.StorageProfileSummaryDto;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean that extends the base summary integration and uses the inventory and job services
 * inherited from it.
 */
@Component
public class VcloudJobSummaryIntegration extends AbstractJobSummaryIntegration {

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public void collect(final Job job, final JobInfoDto dto, final SummaryContext context) throws JobSummaryServiceException {
        // Catching Throwable means callers only ever see JobSummaryServiceException, including for
        // the FeatureNotSupportedException thrown for unsupported job types.
        try {
            // Replication, VM recovery and flash boot always get storage figures; any other type,
            // BACKUP included, is rejected.
            switch (job.getType()) {
                case REPLICATION:
                case RECOVERY_VMS:
                case FLASH_BOOT:
                    processStorageInfo(context, dto, job);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // Tape recoveries to any destination other than VMs return without error and
                    // leave the dto unchanged.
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
    @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
    public Object getSummaryInfo(final @N String containerVid, final String resourceVid, final @N String jeStepVid)
            throws JobSummaryServiceException {
        try {
            Object dto;
            // The vid is split into its type string and numeric id; the type string picks which
            // branch handles it.
            final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
            // getByValue gives null for types that are not generic resource types, which sends the
            // vid to the vCloud branch below.
            final ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
            if (null != resourceNonHvType) {
                switch (resourceNonHvType) {
                    case JOB_OBJECT:
                    case CHILD_JOB_OBJECT:
                        // Job objects are summarized only inside a job container, so a null or
                        // non-job container is refused.
                        if (null == containerVid || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                            throw new FeatureNotSupportedException("request type is not supported");
                        }
                        final SourceObject sourceObject = InventoryUtils.getExisting(gr, vidInfo);
                        dto = createJobObjectSummary(sourceObject, jeStepVid);
                        break;
                    default:
                        throw new FeatureNotSupportedException("resource type is not supported");
                }
            } else {
                // valueOf throws IllegalArgumentException for an unknown type name; the catch
                // below wraps it like every other failure.
                final VcloudConstants.TYPE resourceType = VcloudConstants.TYPE.valueOf(vidInfo.getOne());
                switch (resourceType) {
                    case VCLOUD_DATASTORE:
                        dto = createDatastoreSummary(resourceVid);
                        break;
                    case VCLOUD_VDC_STORAGE_PROFILE:
                        dto = createStorageProfileSummary(resourceVid);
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
    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(final Identifiable sourceItem) {
        // Only virtual machines have savepoint info here; unlike the transactional methods, this
        // exception is not wrapped.
        if (!(sourceItem instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException("unsupported source");
        }
        return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem),
                sourceItem.getName(),
                ((VirtualMachine)sourceItem).getUuid(),
                ((VirtualMachine)sourceItem).getMorId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isJobUsesTransporters(final Job job) {
        // vCloud jobs are always reported as using transporters, whatever their type.
        return true;
    }

    /* ------------------------------------------------------------ [ Private ] */

    private MappedItemDto createMappedItemDtoForNew(final SourceObject sourceObject) {
        // Describes a target VM that does not exist yet; it is called only when the source object
        // has no target vid.
        final MappedItemDto targetDto = new MappedItemDto();
        final Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents =
                jobObjectSummaryService.getMappedComponentType(sourceObject.getComponentMappings());
        final Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
        final Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);
        Identifiable mappedTarget = null;
        // The explicit target LU vid wins; otherwise the storage vid is resolved from the source
        // object, and it may still be null.
        final String targetVid = null != sourceObject.getTargetLuVid() ?
                sourceObject.getTargetLuVid() : VcloudJobUtils.resolveStorageVidBySourceObject(sourceObject);
        if (null != targetVid) {
            mappedTarget = InventoryUtils.get(gr, targetVid);
        }
        final String vcName = getVirtualCenterName(targetVid);
        // With two or more virtual centers the VC name is prefixed, e.g. vcName "vc1" and target
        // "ds1" give "vc1 > ds1"; with a single VC the name is empty and the result is just "ds1".
        final String parentName = (null == mappedTarget) ? null :
                (vcName.isEmpty() ? mappedTarget.getName() : vcName + " > " + mappedTarget.getName());
        // The target has no vid, size or savepoints yet, so these fields hold placeholders: null
        // vid, 0 KB, UNKNOWN power state and count 0.
        targetDto.setVid(null)
                .setName(sourceObject.getTargetName())
                .setSizeKb(0L)
                .setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
                .setParentName(parentName)
                .setParentVid((null == mappedTarget) ? null : InventoryTypeService.toVid(mappedTarget))
                .setNetworks( mappedNetworks)
                .setStorages(mappedStorages)
                .setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(sourceObject))
                .setSavepointCount(0)
                .setLastSavepointTimestamp(null);
        return targetDto;
    }

    private Object createDatastoreSummary(final String vid) {
        final DatastoreSummaryDto dto = new DatastoreSummaryDto();
        final Storage storage = InventoryUtils.getExisting(gr, vid);
        // The storage must be Hierarchical with an Identifiable parent; the parent's name becomes
        // the location.
        final Hierarchical parent = ((Hierarchical) storage).getParent();
        dto.setFree(storage.getFreeSpace())
                .setSize(storage.getCapacity())
                .setLocation(((Identifiable) parent).getName());
        // Only a Datastore has a type; other Storage kinds leave the type unset.
        if (storage instanceof Datastore) {
            dto.setType(((Datastore)storage).getType());
        }
        return dto;
    }

    private Object createStorageProfileSummary(final String vid) {
        final StorageProfileSummaryDto dto = new StorageProfileSummaryDto();
        final VdcStorageProfile storage = InventoryUtils.getExisting(gr, vid);
        dto.setFree(storage.getFreeSpace())
                .setSize(storage.getCapacity())
                .setLocation(storage.getUsedInVdc().getName());
        return dto;
    }

    private void processStorageInfo(final SummaryContext context, final JobInfoDto dto, final Job job) {
        // Sizes are summed in KB over every source object counted below.
        long sourcesSizeKb = 0;
        long sourcesAllocatedSizeKb = 0;
        int diskCount = 0;
        final List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);
        final boolean isNoChild = VcloudJobUtils.areNoChildJobObjects(sourceObjects);
        for (final SourceObject sourceObject : sourceObjects) {
            // When the list contains child job objects, each JobObject instance is skipped and
            // only the other source objects are summed; when there are no children, every object
            // counts.
            if (!isNoChild && sourceObject instanceof JobObject) {
                continue;
            }
            final GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(sourceObject);
            sourcesSizeKb += response.getCapacityInKb();
            sourcesAllocatedSizeKb += response.getAllocatedInKb();
            diskCount += response.getDiskCount();
            // A target missing from inventory arrives as null, which makes accountUsedStorage fall
            // back to the component mappings.
            final SourceItem targetItem = (SourceItem) InventoryUtils.get(gr, sourceObject.getTargetVid());
            accountUsedStorage(context, sourceObject, targetItem);
        }
        dto.setSourcesSize(sourcesSizeKb)
                .setSourcesAllocatedSize(sourcesAllocatedSizeKb)
                .setDiskCount(diskCount);
    }

    private JobObjectSummaryDto createJobObjectSummary(final SourceObject sourceObject, final String jeStepVid) {
        MappedItemDto targetDto = null;
        // An existing target is described by the shared service; only a not-yet-created target
        // needs the placeholder built here.
        if (null == sourceObject.getTargetVid()) {
            targetDto = createMappedItemDtoForNew(sourceObject);
        }
        final String sourceVcName = getVirtualCenterName(sourceObject.getSourceVid());
        final String targetVcName = getVirtualCenterName(sourceObject.getTargetVid());
        final JobObjectSummaryDto jobObjectSummaryDto = jobObjectSummaryService.createJobObjectSummary(sourceObject, targetDto, jeStepVid);
        // The VC name is added only when it is non-empty, which getVirtualCenterName guarantees
        // only with more than one virtual center.
        if (!sourceVcName.isEmpty()) {
            jobObjectSummaryDto.getSource().addToParentName(sourceVcName);
        }
        if (!targetVcName.isEmpty()) {
            jobObjectSummaryDto.getTarget().addToParentName(targetVcName);
        }
        return jobObjectSummaryDto;
    }

    private String getVirtualCenterName(final String vid) {
        // Returns an empty string unless two or more virtual centers exist and the item is
        // VirtualCenterAware with a non-null VC. With exactly one VC the name is always "", so
        // parent names stay short.
        final Collection<VirtualCenter> virtualCenters = gr.getAll(VirtualCenter.class);
        String vcName = "";
        final Identifiable identifiable = InventoryUtils.get(gr, vid);

        if (!virtualCenters.isEmpty() && virtualCenters.size() > 1 && null != identifiable &&
                identifiable instanceof VirtualCenterAware) {
            final VirtualCenter vc = ((VirtualCenterAware) identifiable).getVirtualCenter();
            if (null != vc) {
                vcName = vc.getName();
            }
        }
        return vcName;
    }

    private void accountUsedStorage(final SummaryContext context,
                                    final SourceObject sourceObject,
                                    final @N SourceItem targetItem) {
        // Without a target item, storage comes from the mappings: each non-skipped virtual-disk
        // mapping's current target, then the object's own target storage.
        if (targetItem == null) {
            for (final ComponentMapping cm : sourceObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
                    context.accountStorage(cm.getTargetCurrentVid());
                }
            }
            context.accountStorage(sourceObject.getTargetStorageCurrentVid());
        } else if (targetItem instanceof VirtualMachine) {
            for (final VirtualDisk vd : ((VirtualMachine) targetItem).getVirtualDisks()) {
                if (!vd.isRaw()) {
                    context.accountStorage(InventoryTypeService.toVid(vd.getStorageProfile()));
                }
            }
            context.accountStorage(InventoryTypeService.toVid(((VirtualMachine) targetItem).getStorageProfile()));
        } else {
            // Any other target kind contributes only the object's target storage.
            context.accountStorage(sourceObject.getTargetStorageCurrentVid());
        }
    }

	@Override
	public String getSourceType(SourceObject sourceObject) {
		// Returns a SOURCE_TYPE name, or null for job types not listed and when no backup object
		// is found.
		Job job = sourceObject.getJob();
		String sourceType = null;
		BackupObject bo = null;
		switch (job.getType()) {
		case RECOVERY_VMS:
			// For restores, the source vid's id refers to a backup object, whose recorded source
			// type is used.
			bo = gr.getSingleByAttribute(BackupObject.class, null, "id", InventoryTypeService.getIdFromVid(sourceObject.getSourceVid()));
			if (bo != null) {
				sourceType = bo.getSourceType().name();
			}
			break;
		case RECOVERY_VMS_FROM_TAPE:
			// Tape restores to a repository, like backups, classify by vid kind, and a vApp is
			// checked before a VM; a vid of neither kind leaves null.
			if (job.isRecoveryTapeBackupToRepository()) {
				if(VcloudJobUtils.isVapp(sourceObject.getSourceVid())){
					sourceType = BackupObject.SOURCE_TYPE.VCLOUD_VAPP.name();
				}else if(InventoryTypeService.isVm(sourceObject.getSourceVid())){
					sourceType = BackupObject.SOURCE_TYPE.VCLOUD_VM.name();
				}
			}else{
				// Other tape restores look up the backup object by id, the same way as
				// RECOVERY_VMS.
				bo = gr.getSingleByAttribute(BackupObject.class, null, "id", InventoryTypeService.getIdFromVid(sourceObject.getSourceVid()));
				if (bo != null) {
					sourceType = bo.getSourceType().name();
				}
			}
			break;
		case BACKUP:
			if(VcloudJobUtils.isVapp(sourceObject.getSourceVid())){
				sourceType = BackupObject.SOURCE_TYPE.VCLOUD_VAPP.name();
			}else if(InventoryTypeService.isVm(sourceObject.getSourceVid())){
				sourceType = BackupObject.SOURCE_TYPE.VCLOUD_VM.name();
			}
			break;
		default:
			break;
		}
		return sourceType;
	}

	@Override
	public SourceObjectCountDto getSourceObjectCount(Job job) {
		int count = 0;
		// The job is reattached and its objects initialized before the collection is read, so the
		// size and children reads below work on a loaded collection.
		job = gr.reattach(job);
		gr.initialize(job.getObjects());
		count += job.getObjects().size();

		for (SourceObject so : job.getObjects()) {
			// Each child is counted along with its parent, e.g. two objects, one with three
			// children, give 5; the second count is always 0.
			if (so.getChildren() != null && so.getChildren().size() > 0) {
				count += so.getChildren().size();
			}
		}
		return new SourceObjectCountDto(count , 0);
	}

}
