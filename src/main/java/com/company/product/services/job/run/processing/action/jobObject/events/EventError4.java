/*
 * Builds a job event about storage for a source VM, with two constructors that differ only in
 * parameter order. Both link the job and the VM and share one title. The first fills the plain
 * description with the VM name and the storage id and name; the second uses another template that
 * adds the backup type.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F02783E014F03DBD3BC0007", id = "error4", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError4 extends AbstractJobEvent {

    // Both constructors take a String and a StorageType, so argument order selects the overload.
    // String before StorageType lands here.
    public EventError4(Job job, Identifiable sourceVm, String type, StorageType storage, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error4.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.error4.text", sourceVm.getName(), InventoryTypeService.toVid(storage), storage.getName());
    }

    // StorageType before String selects this overload, whose description passes backupType as a
    // fourth argument.
    public EventError4(Job job, Identifiable sourceVm, StorageType storage, String backupType, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error4.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.error4.text2", sourceVm.getName(), InventoryTypeService.toVid(storage), storage.getName(), backupType);
    }
}
