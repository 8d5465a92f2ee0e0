/*
 * Builds the error90 job event for one source VM. The constructor records the job id and relates
 * the VM's vid. The title uses the job type name and the VM name, and the description uses the VM
 * name and the descriptor's past action text.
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

@EventObject(uuid = "8A8380814F0CC378014F0CE27B4D0007", id = "error90", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError90 extends AbstractJobEvent
{
    public EventError90( Job job, Identifiable sourceVm, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ) );
        setL7Title( "notification.error90.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName() );
        // getPastAction(false) is the only descriptor text in the description; no source object is
        // passed.
        setL7Description( "notification.error90.text", sourceVm.getName(),
                jobTypeDescriptor.getPastAction(
                        false ) );
    }
}
