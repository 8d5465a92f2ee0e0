/*
 * Declares a non-transient, critical job event with id novpn2 that allows info, error and warning
 * severities. The constructor sets a title from the job type name and the source VM name. It sets
 * a description from the transporter host name and a reason derived from a Throwable through
 * getReason. It then records the job id and relates the event to the VM and the host.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "EDB0DAB8BB6F44E6B75335643B27BB8C", 
	id = "novpn2", 
	isTransient = false,
	isCritical = true, 
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventNovpn2 extends AbstractJobEvent {

	public EventNovpn2(Job job, Identifiable sourceVm, TransporterHost th,
			JobTypeDescriptor descriptor, Throwable t) {
		setL7Title("notification.novpn2.title", descriptor.getName(true), sourceVm.getName());
		setL7Description("notification.novpn2.text", th.getName(), getReason(t));

		setJobInfo(EventJobInfo.create(job.getId()));

		// Source VM id first, transporter host id second, each converted through
		// InventoryTypeService.toVid.
		setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(th));
	}

}
