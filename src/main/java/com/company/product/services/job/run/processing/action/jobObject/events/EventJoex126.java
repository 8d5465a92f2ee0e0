/*
 * Builds the joex126 job event naming three transporter hosts for one VM: the original, a fixed
 * one and a replacement. It first derives the source parent description from the job and the
 * optional site recovery action, then relates the VIDs and writes the title and description. The
 * fixed transporter host takes the place that joex125 gives to a plain host, and the title also
 * carries the descriptor's source object.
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

@EventObject(uuid = "8A9E9EEE3F8FC838013F2FCE98DC6001", id = "joex126", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex126 extends AbstractJobEvent {

	// Each Identifiable is dereferenced for its name below, so none may be null.
	// siteRecoveryAction, marked @N, is only forwarded.
	public EventJoex126(Job job, @N SiteRecoveryAction siteRecoveryAction, Identifiable transporterHost,
		Identifiable replacementTransporterHost, Identifiable fixedTransporterHost, Identifiable vm, JobTypeDescriptor descriptor) {
		String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
		setJobInfo(EventJobInfo.create(job.getId()));
		// The VID order is VM, fixed transporter host, transporter host, then replacement
		// transporter host.
		setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(fixedTransporterHost), InventoryTypeService.toVid(transporterHost),
			InventoryTypeService.toVid(replacementTransporterHost));
		setL7Title("notification.joex126.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), vm.getName(),
			descriptor.getSourceObject(false), descriptor.getName(false));
		// Each host appears as a VID followed by its name, in the order original, fixed,
		// replacement, and the source parent description comes last.
		setL7Description("notification.joex126.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			InventoryTypeService.toVid(fixedTransporterHost), fixedTransporterHost.getName(), InventoryTypeService.toVid(replacementTransporterHost),
			replacementTransporterHost.getName(), sourceParentDescription);
	}
}
