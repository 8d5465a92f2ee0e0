/*
 * Creates the error16 job event about a source VM and a transporter host, linking both as related
 * vids. The title carries the job type name, the VM name and the descriptor's source-object label.
 * The description carries the transporter's vid, its name and the email the caller supplies.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A8380814F0CC378014F0CDC456B0006",
        id = "error16",
        isTransient = false,
        supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError16 extends AbstractJobEvent {
    public EventError16(final Job job, final Identifiable sourceVm, final TransporterHost transporter, final String email, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporter));

        setL7Title("notification.error16.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // toVid(transporter) is computed twice: once for the related vids and again as the first
        // description argument. Both uses refer to the same transporter.
        setL7Description("notification.error16.text", InventoryTypeService.toVid(transporter), transporter.getName(), email);
    }
}
