/*
 * Builds the error91 job event for a source VM and a vc object. It records the job id and relates
 * the vids of the VM and vc. The title holds the job type name, the VM name and the source object,
 * and the description gets only the vc name.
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

@EventObject(uuid = "8A8380814F07F854014F091693BE0015", id = "error91", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
})
public class EventError91 extends AbstractJobEvent
{
    public EventError91( Job job, Identifiable sourceVm, Identifiable vc, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ),
                InventoryTypeService.toVid( vc ) );
        setL7Title( "notification.error91.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName(), jobTypeDescriptor.getSourceObject(
                        false ) );
        // vc is dereferenced here, so a null vc throws NullPointerException after the title is
        // already set.
        setL7Description( "notification.error91.text", vc.getName()
                );
    }
}
