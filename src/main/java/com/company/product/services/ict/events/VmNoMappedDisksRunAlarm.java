/*
 * Builds a stored job alarm for a job run on a VM that has no mapped disks. The constructor
 * resolves the VM's type info and stores the VM id and type UUID for the ParameterAware getters.
 * It attaches the job id and links the VM vid. It sets an ict35 title from the descriptor's name,
 * the VM name and the source-object text. The description draws on the descriptor's action,
 * source-object and source-disk wording, so it says nothing VM-specific.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED13A5466D0013A550400E50003",
        id = "ict35",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNoMappedDisksRunAlarm extends AbstractJobEvent implements ParameterAware {

	private Long objectId;
	private Long rParam;

	// All three arguments are dereferenced, so none may be null.
	public VmNoMappedDisksRunAlarm(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
		final TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);
		this.objectId = vm.getId();
		this.rParam = vmType.getTypeUuid();
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(vm));
		// The descriptor name is fetched with true while every other descriptor text here is
		// fetched with false.
		setL7Title("notification.ict35.title", descriptor.getName(true), vm.getName(), descriptor.getSourceObject(false));
		setL7Description("notification.ict35.text", descriptor.getAction(false), descriptor.getSourceObject(false), descriptor.getSourceDisk(false));
	}

	@Override
	public Long getLParam() {
		return this.objectId;
	}

	@Override
	public Long getRParam() {
		return this.rParam;
	}

}
