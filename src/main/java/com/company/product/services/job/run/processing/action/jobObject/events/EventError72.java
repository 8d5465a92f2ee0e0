/*
 * Builds the error72 job event for one source VM at warning or error severity. The constructor
 * sets the job info from the job id and relates only the VM's vid. The title takes the job type
 * name, the VM name and the descriptor's source object, and that source object is also the single
 * description value.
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

@EventObject(uuid = "8A8380814F07F854014F0858D8B70007", id = "error72", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError72 extends AbstractJobEvent
{
    // job, sourceVm and jobTypeDescriptor are all dereferenced here, so none may be null; a null
    // job fails before any setter runs.
    public EventError72( Job job, Identifiable sourceVm, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ) );
        setL7Title( "notification.error72.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName(), jobTypeDescriptor.getSourceObject(
                        false ) );
        setL7Description( "notification.error72.text", jobTypeDescriptor.getSourceObject(
                false ) );
    }
}
