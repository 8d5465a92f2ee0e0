/*
 * Builds the job event with id fsi1 for one VM. It stores the job id and relates the VM's vid. The
 * title uses the VM name and the source object, and the description uses those same two values
 * followed by the reason.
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

@EventObject(uuid = "B5DB83F8C5964F3AA9745E7f2E149dE0", 
			 id = "fsi1", 
			 isTransient = false,
			 supportedSeverities = {
		PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventErrorFileIndexing1 extends AbstractJobEvent {
	
	@SuppressWarnings("nls")
    public EventErrorFileIndexing1(Job job, Identifiable vm, JobTypeDescriptor jobDescriptor, String reason ) {
        setJobInfo( EventJobInfo.create(job.getId()) );
        setRelatedVids( InventoryTypeService.toVid( vm ) );
        setL7Title( "notification.error.fsi1.title", vm.getName(), jobDescriptor.getSourceObject(false) );
        // The reason goes in as given, not through getReason as in error80, error87 and error93.
        // No job type name appears in either the title or the description.
        setL7Description( "notification.error.fsi1.text", vm.getName(), jobDescriptor.getSourceObject(false), reason );
    }
}
