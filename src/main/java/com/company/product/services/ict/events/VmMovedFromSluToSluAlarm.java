/*
 * Builds a stored job alarm for a VM whose parent changes from one SLU to another, with every
 * value fixed in the constructor. The constructor looks up the inventory type info of the old and
 * the new parent. It records the VM id and the VM type UUID as the two ParameterAware parameters
 * and attaches the job id. It links the VM, old parent and new parent vids and fills a localized
 * title and description keyed under ict9. The two getters only return the stored values, and
 * nothing changes after construction.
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
 * Alarm is generated when job's VM moves from one SLU to another SLU.
 */
@EventObject(uuid = "8A9E9ED13A68E3A0013A690D76660004",
        id = "ict9",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmMovedFromSluToSluAlarm extends AbstractJobEvent implements ParameterAware {

    // VM id, handed out as the left parameter.
    private Long objectId;
    // Type UUID of the VM's inventory type, handed out as the right parameter.
    private Long rParam;

    // All five arguments are dereferenced here (job.getId, vm.getId, oldParent.getName,
    // parent.getName, descriptor.getSourceObject), so none may be null.
    public VmMovedFromSluToSluAlarm(Job job, Identifiable vm, Identifiable oldParent, Identifiable parent, JobTypeDescriptor descriptor) {
        final TypeInfo oldParentType = InventoryTypeService.getTypeInfoFromInstance(oldParent);
        final TypeInfo parentType = InventoryTypeService.getTypeInfoFromInstance(parent);
        this.objectId = vm.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(vm).getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        // Related vids go in the order VM, old parent, new parent.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(oldParent), InventoryTypeService.toVid(parent));
        setL7Title("notification.ict9.title", vm.getName(), descriptor.getSourceObject(false), parent.getName(), parentType.getDisplayName());
        // Placeholder order differs from the title: type name then name for the old parent, then
        // type name then name for the new one, so the ict9 message text must match this order.
        setL7Description("notification.ict9.text", vm.getName(), descriptor.getSourceObject(false), oldParentType.getDisplayName(), oldParent.getName(),
                parentType.getDisplayName(), parent.getName());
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
