/*
 * Builds a persistent job alarm about a VM, with the unique flag explicitly false. It links the
 * event to the job id and the VM's vid, puts the VM name in the title and the descriptor's job
 * name in the description. It has no left or right parameters because it does not implement
 * ParameterAware.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "6D800330893F4C028F7DB95A0CAFC311", id = "ict33", isTransient = false, unique = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class VmFolderNotExistRunAlarm extends AbstractJobEvent{
    // Only the job id, vm and descriptor.getName(true) are read, and a null for any of them makes
    // construction throw.
    public VmFolderNotExistRunAlarm(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(vm));
        this.setL7Title("notification.ict33.title", vm.getName());
        this.setL7Description("notification.ict33.text", descriptor.getName(true));
    }
}
