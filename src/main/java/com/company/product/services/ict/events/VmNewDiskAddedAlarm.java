/*
 * Builds a stored, unique job alarm for a disk newly added to a VM, keyed on the disk rather than
 * the VM. The constructor splits the disk vid into a type name and a numeric id. The id becomes
 * the left parameter and the UUID of the named type becomes the right one. It links the VM and
 * disk vids and sets ict15 texts from the descriptor's source-disk and source-object wording. Two
 * fluent setters let a caller later mark the alarm as remapped and attach the existing
 * ComponentMapping; both return this so calls can be chained.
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
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED33A505A6F013A505A6F4F0000",
        id = "ict15",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNewDiskAddedAlarm extends AbstractJobEvent implements ParameterAware {

	private Long objectId;
	private Long rParam;
	// Disk vid kept as given, so getDiskVid returns the same string the constructor received.
	private String diskVid;
	// Starts false and changes only through setRemapped.
	private boolean remapped;
	// Stays null until setExistingMapping is called.
	private ComponentMapping existingMapping;

	public VmNewDiskAddedAlarm(Job job, String diskVid, Identifiable vm, JobTypeDescriptor descriptor) {
		this.remapped = false;
		// fromVid yields the type name as getOne and the numeric id as getTwo, and both are used
		// below.
		Pair<String, Long> diskInfo = InventoryTypeService.fromVid(diskVid);
		this.diskVid = diskVid;
		this.objectId = diskInfo.getTwo();
		// The right parameter comes from a lookup by type name, not by instance, because only the
		// vid is available for the disk.
		this.rParam = InventoryTypeService.getTypeInfoFromTypeName(diskInfo.getOne()).getTypeUuid();
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(vm), diskVid);
		setL7Title("notification.ict15.title", descriptor.getSourceDisk(false), vm.getName(), descriptor.getSourceObject(false));
		setL7Description("notification.ict15.text", descriptor.getSourceDisk(false));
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

	// Returns the same value as getLParam, the id parsed from the disk vid.
	public Long getSourceDiskId() {
		return this.objectId;
	}

	public boolean isRemapped() {
		return remapped;
	}

	public VmNewDiskAddedAlarm setRemapped(boolean remapped) {
		this.remapped = remapped;
		return this;
	}

	public ComponentMapping getExistingMapping() {
		return existingMapping;
	}

	public VmNewDiskAddedAlarm setExistingMapping(ComponentMapping existingMapping) {
		this.existingMapping = existingMapping;
		return this;
	}
}
