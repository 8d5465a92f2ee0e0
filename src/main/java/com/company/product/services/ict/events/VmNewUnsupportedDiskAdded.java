/*
 * Builds a stored job alarm for a disk added to a replica VM and flagged as unsupported, keyed on
 * the disk. The constructor parses the disk vid into type name and id and stores the id and the
 * resolved type UUID as the ParameterAware parameters. It attaches the job id and links only the
 * VM vid. The title names the VM and the descriptor's source object, while the description is a
 * fixed ict21 text with no arguments. getDiskVid and getSourceDiskId expose the disk identity.
 */
package com.company.product.services.ict.events;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event is generated when a disk on a replica vm is added but is marked as 'unsupported'.
 */
@EventObject(uuid = "8A9E9ED33A505A6F013A505A6F4F0014",
        id = "ict21",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNewUnsupportedDiskAdded extends AbstractJobEvent implements ParameterAware {

	private Long objectId;
	private Long rParam;
	private String diskVid;

	// diskVid must parse through fromVid, and job, vm and descriptor are dereferenced.
	public VmNewUnsupportedDiskAdded(Job job, String diskVid, Identifiable vm, JobTypeDescriptor descriptor) {
		Pair<String, Long> diskInfo = InventoryTypeService.fromVid(diskVid);
		this.diskVid = diskVid;
		this.objectId = diskInfo.getTwo();
		this.rParam = InventoryTypeService.getTypeInfoFromTypeName(diskInfo.getOne()).getTypeUuid();
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(vm));
		setL7Title("notification.ict21.title", vm.getName(), descriptor.getSourceObject(false));
		// The description key is passed with no arguments, so its message must contain no
		// placeholders that need filling.
		setL7Description("notification.ict21.text");
	}

	public String getDiskVid() {
		return this.diskVid;
	}

	@Override
	public Long getLParam() {
		return this.objectId;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}

	// Same value as getLParam, the id parsed from the disk vid.
	public Long getSourceDiskId() {
		return this.objectId;
	}

}
