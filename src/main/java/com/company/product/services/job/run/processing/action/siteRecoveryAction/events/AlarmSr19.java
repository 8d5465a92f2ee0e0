/*
 * Creates the persistent sr19 job event for one site recovery action, for debug, error, info or
 * warning severity. The job id links the event to its job, and the localized title and description
 * carry the action's position and name, plus the job and a reason from the caller.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
		uuid = "06FFD26DB36040CFA9D66523AFD7CA59",
		id = "sr19",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		})
public class AlarmSr19 extends AbstractJobEvent {
	
	public AlarmSr19(Job job, SiteRecoveryAction srAction, String reason) {
		// The stored position is shifted by one for display, so position 1 is shown as 2.
		int actionPosition = srAction.getPosition() + 1;
		
		setJobInfo(EventJobInfo.create(job.getId()));
		
		setL7Title("notification.sr19.title", actionPosition, SiteRecoveryActionUtils.getActionName(srAction.getType()));
		// The reason is the final description argument and is passed through unchanged after the
		// job's vid and name.
		setL7Description("notification.sr19.text", actionPosition, 
								SiteRecoveryActionUtils.getActionName(srAction.getType()),
								InventoryTypeService.toVid(job), job.getName(), reason);
	}
}
