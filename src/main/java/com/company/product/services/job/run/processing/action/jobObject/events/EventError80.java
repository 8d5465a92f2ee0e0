/*
 * Builds the error80 job event for a source VM and a transporter host, with a free-text reason.
 * The job id becomes the job info, and the vids of both the VM and the host are related. The title
 * holds the job type name, the VM name and the source object. The description names the host by
 * vid and name, followed by the reason.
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

@EventObject(uuid = "8A8380814F07F854014F0913005E0013", id = "error80", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
})
public class EventError80 extends AbstractJobEvent
{
    public EventError80( Job job, Identifiable sourceVm, TransporterHost th,
            String reason, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ),
                InventoryTypeService.toVid( th ) );
        setL7Title( "notification.error80.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName(), jobTypeDescriptor.getSourceObject(
                        false ) );
        // The reason is not placed directly but passed through the inherited getReason first; its
        // result is the last description value.
        setL7Description( "notification.error80.text",
                InventoryTypeService.toVid( th ), th.getName(),
                getReason( reason ) );
    }
}
