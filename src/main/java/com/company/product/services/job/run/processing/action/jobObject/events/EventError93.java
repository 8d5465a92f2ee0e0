/*
 * Builds the error93 job event for a target item and a host, with a reason. It stores the job id
 * and relates the vids of the target item and the host. Both title and description get the target
 * name, the host name and the descriptor host text; the description adds the reason through the
 * inherited getReason.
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

@EventObject(uuid = "8A838081640385C001640385C0980000", id = "error93", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError93 extends AbstractJobEvent
{
    public EventError93( Job job, Identifiable targetItem, Identifiable host, String reason, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( targetItem ),
                InventoryTypeService.toVid( host ) );
        // No job type name is passed; the title uses the descriptor's getHost(false) text instead.
        setL7Title( "notification.error93.title", targetItem.getName(),
                host.getName(),
                jobTypeDescriptor.getHost(
                        false ) );
        setL7Description( "notification.error93.text", targetItem.getName(),
                host.getName(),
                jobTypeDescriptor.getHost( false ),
                getReason( reason ) );
    }
}
