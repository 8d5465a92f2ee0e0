/*
 * Declares a non-transient, critical job event with id novpn1 that allows only the error severity.
 * The constructor builds a localized title from the job type descriptor's name and the source VM's
 * name. It builds the description from the transporter host's name and a reason string passed
 * through the inherited getReason. It then attaches the job id as job info and relates the event
 * to the VM and the host.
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

@EventObject(uuid = "DBC722D54C4A4AF8843DE5217D8D9DC6",
	id = "novpn1", 
	isTransient = false,
	isCritical = true, 
	supportedSeverities = PlatformEventConstants.SEVERITY.ERROR)
public class EventNovpn1 extends AbstractJobEvent {
	
	public EventNovpn1(Job job, Identifiable sourceVm, TransporterHost th,
			JobTypeDescriptor descriptor, String reason) {
		setL7Title("notification.novpn1.title", descriptor.getName(true), sourceVm.getName());
		setL7Description("notification.novpn1.text", th.getName(), getReason(reason));
		
		setJobInfo(EventJobInfo.create(job.getId()));
		
		// Two related ids are given: the source VM's first, then the transporter host's.
		setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(th));
	}
	

}
