/*
 * Builds the joex122 job event for a source VM, relating its VID to the job. The title carries the
 * descriptor name, the VM name and the source object. The description carries the descriptor name
 * in two forms.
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

@EventObject(uuid = "8A8380814F07F854014F025F48BF0008", id = "joex122", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex122 extends AbstractJobEvent {

	public EventJoex122(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceVm));
		setL7Title("notification.joex122.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
		// getName(false) is lowercased with the default locale, so "Backup Job" becomes "backup
		// job". A null result would throw NullPointerException.
		setL7Description("notification.joex122.text", descriptor.getName(true), descriptor.getName(false).toLowerCase());
	}

}
