/*
 * Defines a persistent job event raised when a transporter host is busy, tying the alarm to one
 * job and one host. The constructor fills the job info, the related inventory reference for the
 * host, and localized title and description keys whose arguments are the host name and the job's
 * reference and name.
 */
package com.company.product.services.transporter.loadBalancing.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "2C909434550134420155013442620000",
        id = "joex43",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class TransporterIsBusyAlarm extends AbstractJobEvent {

    // Both arguments must be non-null, since their ids, names and references are read directly.
    public TransporterIsBusyAlarm(Job job, Identifiable transporterHost) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(transporterHost));
        setL7Title("notification.joex43.title", transporterHost.getName());
        setL7Description("notification.joex43.text",
                InventoryTypeService.toVid(job), job.getName());
    }
}
