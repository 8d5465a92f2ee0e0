/*
 * Builds the error113 job event, which links a source VM and a transporter host to a job. The
 * title is worded from the descriptor and the VM name, and the description points at the
 * transporter.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(id="error113", uuid="8A8380814F07F854014F091B25950016", supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class EventError113 extends AbstractJobEvent {
    // The job, source VM, transporter and descriptor are each dereferenced, so all must be
    // non-null.
    public EventError113(final Job job, final Identifiable sourceVm, final TransporterHost transporter, final JobTypeDescriptor descriptor){
        super();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Related vids come in the order source VM, then transporter.
        this.setRelatedVids(InventoryTypeService.toVid(sourceVm),  InventoryTypeService.toVid(transporter));
        this.setL7Title("notification.error113.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The description carries only the transporter as a vid-name pair, and the source VM
        // appears only in the title.
        this.setL7Description("notification.error113.text", InventoryTypeService.toVid(transporter), transporter.getName());
    }
}
