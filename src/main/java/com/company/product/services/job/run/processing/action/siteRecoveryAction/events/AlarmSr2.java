/*
 * Defines the persistent sr2 job event about a single VM, with debug, error, info and warning
 * severities. The constructor ties the event to the job by its id, relates it to the VM's vid, and
 * fills a localized title and description from the sr2 message keys.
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

@EventObject(
		uuid = "8A8380815311675B015311675B810001",
		id = "sr2",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		})
public class AlarmSr2 extends AbstractJobEvent {

	public AlarmSr2(Job job, Identifiable vm, JobTypeDescriptor jobTypeDescriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		
		// The related vid links the event to the VM. Both texts start with the VM name and the
		// false form of the source-object wording, and the description then adds the job's vid and
		// name.
		setRelatedVids(InventoryTypeService.toVid(vm));
		setL7Title("notification.sr2.title", vm.getName(), jobTypeDescriptor.getSourceObject(false));
		setL7Description("notification.sr2.text", vm.getName(), jobTypeDescriptor.getSourceObject(false),
						InventoryTypeService.toVid(job), job.getName());
	}
}
