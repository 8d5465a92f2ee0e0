/*
 * Builds a non-transient job event, id joex25, for a manually set transporter host that cannot
 * connect to a host needed for a VM. The constructor alone fills the event: the job link, the
 * related inventory ids, and a localized title and description from the notification.joex25 keys.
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

@EventObject(id = "joex25",
        uuid = "8A9E9EEE3F8FC838013F8FC838760000",
        isTransient = false,
        supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class ManualTransporterCannotConnectToHostAlarm extends AbstractJobEvent {

    public ManualTransporterCannotConnectToHostAlarm(Job job,
                                                     @N SiteRecoveryAction siteRecoveryAction,
                                                     Identifiable transporterHost,
                                                     Identifiable host,
                                                     Identifiable vm,
                                                     JobTypeDescriptor descriptor) {
        // siteRecoveryAction goes only to the base-class helper. job, transporterHost, host, vm
        // and descriptor are dereferenced, so a null among them throws NullPointerException.
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        // Related ids run VM, host, then transporter. The host gets an id here, but only its name
        // appears in the description.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(host), InventoryTypeService.toVid(transporterHost));
        setL7Title("notification.joex25.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), vm.getName(), descriptor.getName(false));
        // The description arguments are the transporter id and name, the host's name, the
        // descriptor's host text, and then the source parent.
        setL7Description("notification.joex25.text", InventoryTypeService.toVid(transporterHost),
                transporterHost.getName(), host.getName(), descriptor.getHost(false), sourceParentDescription);
    }
}
