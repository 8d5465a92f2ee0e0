/*
 * Builds the ft1 job event, which reports one action against a job and names the affected VMs in a
 * single reason string. The reason is rendered first and then passed as the last description
 * argument. The job ID is attached at the end.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F085F48BF0009", id = "ft1", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventFt1 extends AbstractJobEvent {

	private static final String SEPARATOR = ", ";

	public EventFt1(Job job, String actionName, String[] vmNames) {
		// String.join with SEPARATOR turns {"vm1", "vm2"} into "vm1, vm2" and an empty array into
		// an empty string, while a null array throws NullPointerException.
		String reason = Lang.get("notification.ft.reason", new Object[]{String.join(SEPARATOR, vmNames)});
		// No related VIDs are set. The job's VID goes only into the title and description
		// arguments.
		setL7Title("notification.ft1.title", InventoryTypeService.toVid(job), job.getName());
		setL7Description("notification.ft1.text", actionName, InventoryTypeService.toVid(job), job.getName(), reason);
		setJobInfo(EventJobInfo.create(job.getId()));
	}

}
