/*
 * Builds a persistent job alarm about a VM in a job, keeping the VM's id and type UUID as the left
 * and right parameters. It links the event to the job id and the VM's vid. It then sets a title
 * from the descriptor's job name and the VM name, and a description from the VM name and the
 * descriptor's snapshot wording. No unique flag is set on the annotation.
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

@EventObject(uuid = "8A9E9EF4471FAD5501471FAD55D90000", id = "ict37", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})

public class SourceVmTooManyTempSnapshotsRunAlarm extends AbstractJobEvent implements ParameterAware{
    private Long objectId;
    private Long rParam;

    // objectId is set first, but rParam is set only at the end after the texts; both come from vm.
    public SourceVmTooManyTempSnapshotsRunAlarm(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
        this.objectId = vm.getId();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(vm));

        this.setL7Title("notification.ict37.title", descriptor.getName(true), vm.getName());
        this.setL7Description("notification.ict37.text", vm.getName(), descriptor.getSnapshot(false));

        // This type lookup comes after the text setup, so a null vm has already thrown earlier at
        // vm.getId().
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(vm);
        this.rParam = typeInfo.getTypeUuid();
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
