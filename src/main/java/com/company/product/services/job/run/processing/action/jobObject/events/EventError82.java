/*
 * Builds the error82 job event for a source VM and the transporter host involved. It stores the
 * job id and relates the vids of the VM and the host. The title uses the job type name and the VM
 * name, and the description uses the descriptor's host text and the transporter host's vid and
 * name.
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

@EventObject(uuid = "8A8380814F07F854014F09148A880014", id = "error82", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
})
public class EventError82 extends AbstractJobEvent
{
    public EventError82( Job job, Identifiable sourceVm, TransporterHost th, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ),
                InventoryTypeService.toVid( th ) );
        setL7Title( "notification.error82.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName() );
        // getHost(false) comes from the job type descriptor, not from th; th supplies only its vid
        // and name.
        setL7Description( "notification.error82.text", jobTypeDescriptor.getHost(
                false ),
                InventoryTypeService.toVid( th ),
                th.getName() );
    }
}
