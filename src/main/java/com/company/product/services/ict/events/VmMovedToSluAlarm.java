/*
 * Builds a stored job alarm for a VM that has moved into an SLU parent. The constructor resolves
 * type info for both the VM and the parent. It stores the VM id and VM type UUID as the
 * ParameterAware values and attaches the job id. It links the VM and parent vids in that order and
 * sets an ict7 title naming the VM, the source object, the parent type and the parent. The
 * description holds only the source object, and the getters return the stored fields unchanged.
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

/**
 * Alarm is generated when job's VM moves inside SLU
 */
@EventObject(uuid = "8A9E9ED13A68E3A0013A68E3A7880001",
        id = "ict7",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmMovedToSluAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // vm, parent, job and descriptor are all dereferenced, so none may be null, unlike the
    // nullable parent of the move-out alarm.
    public VmMovedToSluAlarm(Job job, Identifiable vm, Identifiable parent, JobTypeDescriptor descriptor) {
        final TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);
        final TypeInfo parentType = InventoryTypeService.getTypeInfoFromInstance(parent);

        this.objectId = vm.getId();
        this.rParam = vmType.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(parent));

        // Title arguments, in order: VM name, source-object text, parent type display name, parent
        // name.
        setL7Title("notification.ict7.title", vm.getName(), descriptor.getSourceObject(false), parentType.getDisplayName(), parent.getName());
        setL7Description("notification.ict7.text", descriptor.getSourceObject(false));
    }

    /**
     * Overriding the {@link com.company.product.services.event.core.interfaces.ParameterAware#getLParam()} method for associating this event to VM.
     */
    @Override
    public Long getLParam() {
        return objectId;
    }

    /**
     * Overriding the {@link com.company.product.services.event.core.interfaces.ParameterAware#getRParam()} method for associating this event to the VM type.
     */
    @Override
    public Long getRParam() {
        return rParam;
    }

}
