/*
 * Builds the error73 job event for one source VM at warning or error severity. It sets the job
 * info from the job id and relates the VM's vid. The title gets the job type name, the VM name and
 * the source object, and the description repeats the VM name and the source object, so both texts
 * name the VM.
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

@EventObject(uuid = "8A8380814F07F854014F08572ABB0216", id = "error73", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError73 extends AbstractJobEvent
{
    public EventError73( Job job, Identifiable sourceVm, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ) );
        setL7Title( "notification.error73.title",
                jobTypeDescriptor.getName( true ),
                sourceVm.getName(),
                jobTypeDescriptor.getSourceObject( false ) );
        // Unlike error72, the description gets the VM name ahead of the source object.
        setL7Description( "notification.error73.text", sourceVm.getName(),
                jobTypeDescriptor.getSourceObject(
                false ) );
    }
}
