/*
 * Builds the error10 job event, which links a source item and a transporter host to a job. The
 * description wording is chosen by the runtime type of a fourth object, which may be another
 * transporter or some other host.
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

@EventObject(id="error10", uuid="8A8380814F0CC378014F0CC82F080002", supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient=false)
public class EventError10 extends AbstractJobEvent {
    // The job, source item, transporter and descriptor are dereferenced on every path, and
    // hostOrOtherTransporter has its getName called in both branches.
    public EventError10(final Job job, final Identifiable sourceItem, final TransporterHost transporter, final Identifiable hostOrOtherTransporter, JobTypeDescriptor descriptor){
        super();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source item and the transporter are linked as related vids.
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem),  InventoryTypeService.toVid(transporter));
        this.setL7Title("notification.error10.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));

        // A TransporterHost selects text2, which gives both transporters as vid-name pairs. Any
        // other value takes text1, and null also lands there, because instanceof is false for
        // null, and then fails on getName.
        if(hostOrOtherTransporter instanceof TransporterHost) {
            this.setL7Description("notification.error10.text2", InventoryTypeService.toVid(transporter), transporter.getName(), InventoryTypeService.toVid(hostOrOtherTransporter), hostOrOtherTransporter.getName());
        } else {
            // text1 gives the other object by name only, with no vid, and adds the descriptor's
            // host word.
            this.setL7Description("notification.error10.text1", InventoryTypeService.toVid(transporter), transporter.getName(), hostOrOtherTransporter.getName(), descriptor.getHost(false));
        }
    }
}
