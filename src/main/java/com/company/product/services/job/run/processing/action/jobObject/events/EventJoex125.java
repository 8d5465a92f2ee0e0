/*
 * Builds the joex125 job event about a VM whose transporter host is replaced by another one on a
 * host. It first derives a source parent description from the job and the optional site recovery
 * action, then relates four VIDs. Both the title and description carry the transporter host's VID
 * next to its name, so the text can reference that host directly.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(uuid = "8A9E9EEE3F8FC838013F8FC839761040", id = "joex125", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex125 extends AbstractJobEvent {

	// siteRecoveryAction carries @N and is only handed to getSourceParentDescription. Every
	// Identifiable argument is dereferenced below, so a null one throws NullPointerException.
	public EventJoex125(Job job, @N SiteRecoveryAction siteRecoveryAction, Identifiable transporterHost,
		Identifiable replacementTransporterHost, Identifiable host, Identifiable vm, JobTypeDescriptor descriptor) {
		// This is computed before anything is set, and its result is used only as the last
		// description argument.
		String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
		setJobInfo(EventJobInfo.create(job.getId()));
		// The VID order is VM, host, transporter host, then replacement transporter host.
		setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(host), InventoryTypeService.toVid(transporterHost),
			InventoryTypeService.toVid(replacementTransporterHost));
		setL7Title("notification.joex125.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), vm.getName(),
			descriptor.getName(false));
		setL7Description("notification.joex125.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), host.getName(),
			descriptor.getHost(false), InventoryTypeService.toVid(replacementTransporterHost), replacementTransporterHost.getName(),
			sourceParentDescription);
	}
}
