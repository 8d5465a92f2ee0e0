/*
 * Builds the joex127 job event about a VM's transporter host and its replacement, without the
 * separate host that joex125 names. It derives the source parent description from the job and the
 * optional site recovery action first, then relates three VIDs. The title and description show
 * each transporter host's VID next to its name.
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

@EventObject(uuid = "8A9E9EEE3F8FC838513F4FD37AB41802", id = "joex127", isTransient = false,
	supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex127 extends AbstractJobEvent {

	// siteRecoveryAction, marked @N, is only forwarded to getSourceParentDescription, while every
	// other object argument is dereferenced below.
	public EventJoex127(Job job, @N SiteRecoveryAction siteRecoveryAction, Identifiable transporterHost,
		Identifiable replacementTransporterHost, Identifiable vm, JobTypeDescriptor descriptor) {
		String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(transporterHost),
			InventoryTypeService.toVid(replacementTransporterHost));
		setL7Title("notification.joex127.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), vm.getName(),
			descriptor.getName(false));
		// descriptor.getHost(false) fills the slot between the transporter host and its
		// replacement, and the source parent description comes last.
		setL7Description("notification.joex127.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			descriptor.getHost(false), InventoryTypeService.toVid(replacementTransporterHost), replacementTransporterHost.getName(),
			sourceParentDescription);
	}
}
