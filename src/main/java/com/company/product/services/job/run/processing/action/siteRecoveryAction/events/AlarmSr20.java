/*
 * Builds the persistent sr20 job event for one site recovery action, whose reason is the localized
 * no-source-objects message and is not passed in by the caller. It links the event to the job by
 * its id and fills a localized title and description from the action's one-based position and
 * name.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
		uuid = "EBA2BB4C78F244FAA0919A8A028C4E5B",
		id = "sr20",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		})
public class AlarmSr20 extends AbstractJobEvent {

	public AlarmSr20(Job job, SiteRecoveryAction srAction, JobTypeDescriptor jobTypeDescriptor) {
		// One-based display position: a stored position of 0 becomes 1.
		int actionPosition = srAction.getPosition() + 1;
		// The reason is resolved here with Lang.get, using the false form of the source-object
		// wording, and is then passed to the description as a plain argument.
		String reason = Lang.get("notification.sr20.text.reason.no.source.objects", jobTypeDescriptor.getSourceObject(false));
		
		setJobInfo(EventJobInfo.create(job.getId()));
		
		// The argument order differs from the other action alarms: the title starts with the
		// source-object wording and is followed by the position and the action name.
		setL7Title("notification.sr20.title", jobTypeDescriptor.getSourceObject(false), actionPosition, 
											SiteRecoveryActionUtils.getActionName(srAction.getType()));
		setL7Description("notification.sr20.text", actionPosition, SiteRecoveryActionUtils.getActionName(srAction.getType()),
											InventoryTypeService.toVid(job), job.getName(), reason);
	}
}
