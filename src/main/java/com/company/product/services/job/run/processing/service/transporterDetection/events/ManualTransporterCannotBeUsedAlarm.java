/*
 * Builds a non-transient job event, id joex27, saying a manually set transporter host cannot be
 * used for a VM. All the work happens in the constructor. It links the event to the job, records
 * related inventory ids, and fills a localized title and description from the notification.joex27
 * keys.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(id = "joex27",
        uuid = "8A9E9EEE3F8FC838013F8FD37AB40002",
        isTransient = false,
        supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class ManualTransporterCannotBeUsedAlarm extends AbstractJobEvent {

    // The constructor dereferences job, transporterHost, vm and descriptor, so a null for any of
    // them throws NullPointerException.
    public ManualTransporterCannotBeUsedAlarm(Job job,
                                              SiteRecoveryAction siteRecoveryAction,
                                              Identifiable transporterHost,
                                              Identifiable vm,
                                              JobTypeDescriptor descriptor) {
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        // Related ids list the VM before the transporter host.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(transporterHost));
        setL7Title("notification.joex27.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), vm.getName(), descriptor.getName(false));
        // Unlike the title, the description leaves out the VM. Instead it names the descriptor's
        // host text and the source-parent description computed above.
        setL7Description("notification.joex27.text", InventoryTypeService.toVid(transporterHost),
                transporterHost.getName(),
                descriptor.getHost(false), sourceParentDescription);
    }
}
