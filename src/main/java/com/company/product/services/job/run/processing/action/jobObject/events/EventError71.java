/*
 * Builds the job event with id error71, at warning or error severity, for one source VM. The
 * constructor stores the job id, relates the VM's vid, and sets a title key with the job type name
 * and VM name, plus a description key that takes no values.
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

@EventObject(uuid = "8A8380814F07F854014F08572ABB0006", id = "error71", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError71 extends AbstractJobEvent
{
    public EventError71( Job job, Identifiable sourceVm, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ) );
        // Title values follow the key in a fixed order, job type name first and then the VM name;
        // keep them in step with the text for this key.
        setL7Title( "notification.error71.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName() );
        setL7Description( "notification.error71.text" );
    }
}
