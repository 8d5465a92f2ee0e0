/*
 * Builds the ft2 job event for an action on a job caused by a single source VM. The job ID and the
 * VM's VID are attached first. The VM name is then wrapped in the same localized reason text ft1
 * uses and passed as the final description argument.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854114F085F48BF0009", id = "ft2", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventFt2 extends AbstractJobEvent {

	public EventFt2(Job job, String actionName, Identifiable sourceVm) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceVm));
		// This uses the same reason key as ft1, but with one VM name instead of a comma-joined
		// list.
		String reason = Lang.get("notification.ft.reason", new Object[]{sourceVm.getName()});
		setL7Title("notification.ft2.title", InventoryTypeService.toVid(job), job.getName());
		setL7Description("notification.ft2.text", actionName, InventoryTypeService.toVid(job), job.getName(), reason);
	}

}
