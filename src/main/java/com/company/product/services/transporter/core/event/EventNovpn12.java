/*
 * Declares a non-transient, critical job event with id novpn12 that allows info, error and warning
 * severities. Its constructor fills a localized title from the job type name and the source VM
 * name. The description holds the transporter host name plus a reason taken from a Throwable. The
 * event is then tied to the job id and related to both the VM and the host.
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

@EventObject(uuid = "C52DE5190C61488AB55BF19BF8175450", 
	id = "novpn12", 
	isTransient = false,
	isCritical = true,
	supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventNovpn12 extends AbstractJobEvent {

	public EventNovpn12(Job job, Identifiable sourceVm, TransporterHost th,
			JobTypeDescriptor descriptor, Throwable t) {
		setL7Title("notification.novpn12.title", descriptor.getName(true), sourceVm.getName());
		// Unlike the novpn1 event, the reason comes from the getReason call that takes a Throwable
		// rather than a string.
		setL7Description("notification.novpn12.text", th.getName(), getReason(t));

		setJobInfo(EventJobInfo.create(job.getId()));

		// The VM and host ids are both attached, so the event relates to each of them.
		setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(th));
	}
}
