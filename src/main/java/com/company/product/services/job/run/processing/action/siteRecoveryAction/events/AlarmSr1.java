/*
 * Defines the persistent sr1 job event about a single VM, supporting debug, error, info and
 * warning severities. The constructor links the event to the job by its id, relates it to the VM's
 * vid, and fills a localized title and description from message keys.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * 
 * Alarms for site recovery actions
 * 
 */
@EventObject(
		uuid = "8A8380815311675B015311675B810002",
		id = "sr1",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		})
public class AlarmSr1 extends AbstractJobEvent {

	public AlarmSr1(Job job, Identifiable vm, JobTypeDescriptor jobTypeDescriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		
		// The title gets the VM name and the source-object wording in its false form. The
		// description adds the job's vid and name after those two values.
		setRelatedVids(InventoryTypeService.toVid(vm));
		setL7Title("notification.sr1.title", vm.getName(), jobTypeDescriptor.getSourceObject(false));
		setL7Description("notification.sr1.text", vm.getName(), jobTypeDescriptor.getSourceObject(false),
						InventoryTypeService.toVid(job), job.getName());
	}
}
