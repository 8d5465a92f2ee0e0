/*
 * Builds a non-transient job event, id joex26, for a manually set transporter host that cannot
 * reach a fixed transporter host while serving a VM. The constructor does all the work. It derives
 * the source-parent text, ties the event to the job, records three related inventory ids, and
 * fills the localized title and description.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(id = "joex26",
        uuid = "8A9E9EEE3F8FC838013F8FCE94DC0001",
        isTransient = false,
        supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class ManualTransporterCannotConnectToFixedTransporterAlarm extends AbstractJobEvent {

    public ManualTransporterCannotConnectToFixedTransporterAlarm(Job job,
                                                                 @N SiteRecoveryAction siteRecoveryAction,
                                                                 Identifiable transporterHost,
                                                                 Identifiable fixedTransporterHost,
                                                                 Identifiable vm,
                                                                 JobTypeDescriptor descriptor) {
        // siteRecoveryAction is handed straight to the base-class helper. job, both hosts, vm and
        // descriptor are dereferenced below, so a null for any of them throws
        // NullPointerException.
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        // The order is VM, manual transporter, then fixed transporter.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(transporterHost), InventoryTypeService.toVid(fixedTransporterHost));
        // The title adds the descriptor's source-object text between the VM name and the job-type
        // name.
        setL7Title("notification.joex26.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
                vm.getName(), descriptor.getSourceObject(false), descriptor.getName(false));
        // Both transporters are passed as an id followed by a name, the manual one first.
        setL7Description("notification.joex26.text", InventoryTypeService.toVid(transporterHost),
                transporterHost.getName(), InventoryTypeService.toVid(fixedTransporterHost), fixedTransporterHost.getName(), sourceParentDescription);
    }
}
