/*
 * Builds a stored job alarm for a VM that has left its SLU parent, where that parent may no longer
 * exist. The constructor takes the parent's type info from the caller instead of deriving it from
 * the parent, so it works when the parent is null. It stores the VM id and VM type UUID for the
 * ParameterAware getters and attaches the job id. It links one or two vids depending on whether
 * the parent is present. It then sets an ict6 title and a description that carries only the
 * source-object text.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Alarm is generated when job's VM moves out of SLU
 */
@EventObject(uuid = "8A9E9ED13A68E3A0013A690D45190003",
        id = "ict6",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmMovedOutOfSluAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // parent may be null (marked @N), but parentType must not be, since its display name is read
    // on both branches of the title.
    public VmMovedOutOfSluAlarm(Job job, Identifiable vm, @N Identifiable parent, TypeInfo parentType, JobTypeDescriptor descriptor) {
        final TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);

        this.objectId = vm.getId();
        this.rParam = vmType.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        // With no parent only the VM vid is linked, because there is no parent instance to turn
        // into a vid.
        if (parent == null) {
            setRelatedVids(InventoryTypeService.toVid(vm));
        } else {
            setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(parent));
        }

        // When the parent is null, the last title argument becomes the localized common.deleted
        // text formatted with the parent type's display name, in place of a parent name.
        setL7Title("notification.ict6.title", vm.getName(), descriptor.getSourceObject(false), parentType.getDisplayName(),
                parent == null ? Lang.get("common.deleted", parentType.getDisplayName()) : parent.getName());
        setL7Description("notification.ict6.text", descriptor.getSourceObject(false));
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
