/*
 * Builds a persistent job event for error33 from a VM name and an inventory id that the caller has
 * already resolved. The VM name goes into both the title and the text.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F09C4BAFB002C", id = "error33", isTransient = false, supportedSeverities = {
		PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.WARNING
})
public class EventError33 extends AbstractJobEvent {

	public EventError33(Job job, String vmName, String vmVid) {
		setL7Title("notification.error33.title", vmName);
		setL7Description("notification.error33.text", vmName);
		setJobInfo(EventJobInfo.create(job.getId()));
		// The vid is passed through as given, with no conversion through the inventory type
		// service.
		setRelatedVids(vmVid);
	}

}
