/*
 * Builds the ict26 job event for one source object, linking it to the job ID and the source's VID
 * and titling it with the source name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "40287D815BB018AF015BB01951280001", id = "ict26", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventIct26 extends AbstractJobEvent {

	public EventIct26(Job job, Identifiable source) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(source));
		setL7Title("notification.ict26.title", source.getName());
		// The description key gets no arguments, so only the title carries the source name.
		setL7Description("notification.ict26.text");
	}

}
