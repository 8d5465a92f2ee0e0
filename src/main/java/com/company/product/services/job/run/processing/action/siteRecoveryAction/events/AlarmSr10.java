/*
 * Builds the persistent sr10 event for one site recovery action in a job, with localized texts and
 * the action's verdicts attached. Through the more-link base it keeps the verdicts both in the
 * transient field and as the UTF-8 bytes of a serialized Custom, whose type comes from the job
 * type descriptor.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@EventObject(
		uuid = "6F6B75707AD84604BA8044C9DE2FBBBA",
		id = AlarmSr10.SR_10,
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		})
public class AlarmSr10 extends AbstractSiteRecoveryMoreLinkEvent {
	public static final String SR_10 = "sr10";
	
	public AlarmSr10(Job job, SiteRecoveryAction srAction, List<RunSiteRecoveryActionResponse.Verdict> verdicts, JobTypeDescriptor jobTypeDescriptor) {
		// The position is shown one-based, so an action stored at position 0 appears as action 1
		// in the title and description.
		int actionPosition = srAction.getPosition() + 1;
		setJobInfo(EventJobInfo.create(job.getId()));
		
		setL7Title("notification.sr10.title", actionPosition, SiteRecoveryActionUtils.getActionName(srAction.getType()));
		setL7Description("notification.sr10.text", actionPosition, 
								SiteRecoveryActionUtils.getActionName(srAction.getType()),
								InventoryTypeService.toVid(job), job.getName(), jobTypeDescriptor.getSourceObject(false));
		this.verdicts = verdicts;
		// Unlike sr13 and sr14, the Custom type is the descriptor's source object in its true form
		// rather than the fixed Job string, while the texts use the false form.
		Custom custom = new Custom(verdicts, jobTypeDescriptor.getSourceObject(true));
		setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
	}
}
