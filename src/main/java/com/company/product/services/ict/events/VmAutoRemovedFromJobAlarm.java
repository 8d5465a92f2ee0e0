/*
 * Builds a persistent job alarm about a VM in a job. It keeps the VM's id and type UUID as the
 * left and right parameters and links the event to the job id and the VM's vid. The title uses the
 * VM name and the descriptor's source-object wording, and the description uses that wording alone.
 * The annotation sets no unique flag.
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

@EventObject(uuid = "3ACB5AF5D9514A80B8B2DD77CA40DB2E", id = "ict38", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class VmAutoRemovedFromJobAlarm extends AbstractJobEvent implements ParameterAware{
    private Long objectId;
    private Long rParam;

    // The descriptor is read only through getSourceObject(false); the job supplies its id and
    // nothing else.
    public VmAutoRemovedFromJobAlarm(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
        TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);
        this.objectId = vm.getId();
        this.rParam = vmType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(vm));

        this.setL7Title("notification.ict38.title", vm.getName(), descriptor.getSourceObject(false));
        // The description has no item name, so only the title identifies the VM.
        this.setL7Description("notification.ict38.text", descriptor.getSourceObject(false));
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
