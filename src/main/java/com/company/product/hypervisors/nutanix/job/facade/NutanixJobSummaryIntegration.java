/*
 * Builds Nutanix job summaries. collect totals source disk sizes and disk counts for supported job
 * types and records in the summary context the storages that each job object's target uses.
 * getSummaryInfo resolves a vid to either a job-object summary or a storage-container summary.
 * collect and getSummaryInfo wrap any Throwable, including their own FeatureNotSupportedException,
 * into JobSummaryServiceException. A job object whose target item does not exist yet gets a
 * placeholder target DTO, built from its component mappings and its target LU or storage; lookups
 * go through the resolver gr and jobObjectSummaryService.
 */
package com.company.product.hypervisors.nutanix.job.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.facade.dto.StorageContainerSummaryDto;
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
public class NutanixJobSummaryIntegration extends AbstractJobSummaryIntegration {

	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;

	/**
	 * Runs read-only, and noRollbackFor Throwable keeps a failed summary from marking the
	 * surrounding transaction for rollback.
	 */
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	@Override
	public void collect(final Job _job, final JobInfoDto dto, final SummaryContext _context)
			throws JobSummaryServiceException {
		try {
			switch (_job.getType()) {
				case REPLICATION:
				case RECOVERY_VMS:
				case REPLICA_FAILOVER:
					processStorageInfo(_context, dto, _job);
				break;
				// A tape recovery is summarized only when it restores a tape backup to a VM;
				// otherwise it breaks out without error, so it never reaches the unsupported-type
				// default.
				case RECOVERY_VMS_FROM_TAPE:
					if(_job.isRecoveryTapeBackupToVm()) {
						processStorageInfo(_context, dto, _job);
					} else
						break;
				break;
				default:
					throw new FeatureNotSupportedException("the job type is not supported");
			}

			return;
		} catch (Throwable _thr) {
			// Every failure, including the unsupported-type exception above, leaves this method as
			// JobSummaryServiceException.
			throw new JobSummaryServiceException(_thr);
		}
	}

	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	@Override
	public Object getSummaryInfo(final @N String containerVid, final String jobObjectVid,
	                             final @N String jeStepVid) throws JobSummaryServiceException {

		try {
			// Splits the vid into its type string and numeric part; the type string decides which
			// summary is built below.
			final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(jobObjectVid);
			final ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());

			Object dtoToReturn;

			// Generic resource types, such as a job object, are checked first; a type unknown to
			// ResourceConstants is then treated as a Nutanix type.
			if (resourceNonHvType != null) {
				switch (resourceNonHvType) {

					case JOB_OBJECT:
						// A job-object summary is served only inside a job container, so
						// containerVid must be non-null and a JOB vid.
						if (containerVid == null || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid))
							throw new FeatureNotSupportedException("request type is not supported");

						final JobObject jo = (JobObject) InventoryUtils.getExisting(gr, vidInfo);
						dtoToReturn = createJobObjectSummary(jo, jeStepVid);
					break;

					default:

						throw new FeatureNotSupportedException("resource type is not supported");
				}
			} else {
				// valueOf throws IllegalArgumentException for a type name that is not a Nutanix
				// type, and the catch below turns it into JobSummaryServiceException.
				final NutanixConstants.TYPE resourceType = NutanixConstants.TYPE.valueOf(vidInfo.getOne());

				switch (resourceType) {

					case NUTANIX_STORAGE_CONTAINER:
						dtoToReturn = createStorageContainerSummary(jobObjectVid);
					break;

					default:
						throw new FeatureNotSupportedException("resource type is not supported");
				}
			}

			return dtoToReturn;
		} catch (Throwable _thr) {
			throw new JobSummaryServiceException(_thr);
		}
	}

	/**
	 * Only virtual machines are accepted; the info carries the vid, name, BIOS UUID and UUID, and
	 * a null entity is reported as "null" in the exception message.
	 */
	@Override
	public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(final Identifiable _entity) {
		final ListJobSavepointsResponse.JobObjectInfo result;
		if(_entity instanceof VirtualMachine) {
			result = new ListJobSavepointsResponse.JobObjectInfo(
				InventoryTypeService.toVid(_entity), _entity.getName(), ((VirtualMachine) _entity).getBiosUuid(),
				((VirtualMachine) _entity).getUuid());
		} else {
			throw new FeatureNotSupportedException(
				"unsupported source: " + (_entity == null ? "null" : InventoryTypeService.toVid(_entity)));
		}
		return result;
	}

	/**
	 * Every job type uses transporters except replica failover.
	 */
	@Override
	protected boolean isJobUsesTransporters(final Job _job) {
		return _job.getType() != Job.TYPE.REPLICA_FAILOVER;
	}

	/**
	 * Builds a placeholder target for a job object whose target item does not exist yet: no vid,
	 * zero size, unknown power state and zero savepoints, with networks and storages taken from
	 * its component mappings.
	 */
	private MappedItemDto createMappedItemDtoForNew(final JobObject _jobObject) {
		final MappedItemDto targetDto = new MappedItemDto();
		final Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents =
			jobObjectSummaryService.getMappedComponentType(_jobObject.getComponentMappings());
		final Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
		final Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);

		Identifiable mappedTarget = null;
		// The target LU vid wins when both are set; the storage vid is the fallback, and with
		// neither the parent name and vid stay null.
		final String targetVid = null != _jobObject.getTargetLuVid()
			? _jobObject.getTargetLuVid() : _jobObject.getTargetStorageVid();
		if (null != targetVid) {
			mappedTarget = (Identifiable) InventoryUtils.get(gr, targetVid);
		}

		targetDto
			.setVid(null)
			.setName(_jobObject.getTargetName())
			.setSizeKb(0L)
			.setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
			.setParentName(null == mappedTarget ? null : mappedTarget.getName())
			.setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
			.setNetworks(mappedNetworks)
			.setStorages(mappedStorages)
			.setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(_jobObject))
			.setSavepointCount(0)
			.setLastSavepointTimestamp(null);
		return targetDto;
	}

	private JobObjectSummaryDto createJobObjectSummary(final JobObject _jobObject, final String jeStepVid) {

		MappedItemDto targetDto = null;
		// Only a job object without a target vid gets the placeholder; otherwise null is passed
		// and the service works from the existing target.
		if (null == _jobObject.getTargetVid()) {
			targetDto = createMappedItemDtoForNew(_jobObject);
		}

		return jobObjectSummaryService.createJobObjectSummary(_jobObject, targetDto, jeStepVid);
	}

	/**
	 * Location is the name of the storage's parent, so the resolved storage must also be
	 * Hierarchical with an Identifiable parent or the casts fail.
	 */
	private Object createStorageContainerSummary(final String vid) {

		StorageContainerSummaryDto dto = new StorageContainerSummaryDto();

		Storage storage = (Storage) InventoryUtils.get(gr, vid);
		final Hierarchical parent = ((Hierarchical) storage).getParent();

		dto.setFree(storage.getFreeSpace())
			.setSize(storage.getCapacity())
			.setLocation(((Identifiable) parent).getName());

		return dto;
	}

	/**
	 * Sums over all job objects, e.g. two objects with capacities 100 KB and 50 KB give
	 * sourcesSize 150; long accumulators keep large totals from overflowing int.
	 */
	private void processStorageInfo(final SummaryContext _context, final JobInfoDto _dto, final Job _job) {

		long sourcesSizeKb = 0L;
		long sourcesAllocatedSizeKb = 0L;
		int diskCount = 0;

		for (final JobObject jobObject : _job.getObjects()) {
			final GetMarkedComponentsInfoResponse response =
				jobObjectSummaryService.getMarkedComponentsInfo(jobObject);

			sourcesSizeKb += response.getCapacityInKb();
			sourcesAllocatedSizeKb += response.getAllocatedInKb();
			diskCount += response.getDiskCount();

			// The target VM may be absent; accountUsedStorage handles that case from the mappings
			// instead.
			final VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
			accountUsedStorage(_context, jobObject, targetItem);
		}

		_dto.setSourcesSize(sourcesSizeKb)
			.setSourcesAllocatedSize(sourcesAllocatedSizeKb)
			.setDiskCount(diskCount);
	}

	/**
	 * Records in the context each storage the target uses, choosing the source by whether the
	 * target VM exists.
	 */
	private void accountUsedStorage(final SummaryContext _context, final JobObject jobObject,
	                                @N final VirtualMachine targetItem) {
		if (targetItem == null) {
			// Without a target VM, the planned target storages of non-skipped virtual disk
			// mappings are counted.
			for (ComponentMapping cm : jobObject.getComponentMappings()) {
				if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
					_context.accountStorage(cm.getTargetCurrentVid());
				}
			}
		} else {
			// With a target VM, each of its disks' storage containers is counted, skipping disks
			// that have none.
			for (VirtualDisk vd : targetItem.getVirtualDisks()) {
				if (vd.getStorageContainer() != null) {
					_context.accountStorage(InventoryTypeService.toVid(vd.getStorageContainer()));
				}
			}
		}

	}
}
