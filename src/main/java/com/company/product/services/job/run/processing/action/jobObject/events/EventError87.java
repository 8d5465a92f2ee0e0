/*
 * Builds the error87 job event for a source VM and a transporter host, with a reason. It sets the
 * job info from the job id and relates the vids of the VM and the host. The title holds only the
 * job type name and the VM name. The description gives the host's vid and name, followed by the
 * reason as returned from the inherited getReason.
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

@EventObject(
		uuid = "8A838081549EA40001549EA400200000", 
		id = "error87", 
		isTransient = false,
		supportedSeverities =
 		{
        		PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
		} )
public class EventError87 extends AbstractJobEvent {

    public EventError87( Job job, Identifiable sourceVm, TransporterHost th, String reason, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ),
                        InventoryTypeService.toVid( th ) );

        // Unlike error80, which takes the same arguments, the title carries no source object.
        setL7Title( "notification.error87.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName() );
        
        setL7Description( "notification.error87.text", InventoryTypeService.toVid( th ),
			              					 th.getName(), getReason( reason ) );
    }

}
