/*
 * Builds a unique job alarm about a VM, with its id and type UUID as the left and right
 * parameters. It links the event to the job id and the VM's vid. The title carries the VM name,
 * while the description key gets no arguments at all. The annotation leaves isTransient at its
 * default instead of setting it.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "1F58F5807E0C4CC99C1045CB10809A24", id = "ict17", unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class VmDisksExtendedAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // Steps run in order: type lookup, parameters, job link, vid, then texts. A null job or vm
    // makes construction throw.
    public VmDisksExtendedAlarm(Job job, Identifiable vm) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(vm);
        this.objectId = vm.getId();
        this.rParam = typeInfo.getTypeUuid();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(vm));
        this.setL7Title("notification.ict17.title", vm.getName());
        // No arguments, so the description text is the same for every VM.
        this.setL7Description("notification.ict17.text");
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
