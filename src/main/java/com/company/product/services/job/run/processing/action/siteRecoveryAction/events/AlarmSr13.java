/*
 * Builds the persistent sr13 event for one site recovery action, with a localized title and
 * description that name the action and the job. The verdicts are kept in the transient field and
 * are also serialized, with the type JOB_TYPE, into UTF-8 custom info bytes.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@EventObject(
		uuid = "19E2F16A7AAA4A0484869B2CA137FA2E",
		id = AlarmSr13.SR_13,
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		})
public class AlarmSr13 extends AbstractSiteRecoveryMoreLinkEvent {
	public static final String SR_13 = "sr13";
	
	public AlarmSr13(Job job, SiteRecoveryAction srAction, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
		// One-based position for display: a stored position of 2 becomes 3 in the texts.
		int actionPosition = srAction.getPosition() + 1;
		setJobInfo(EventJobInfo.create(job.getId()));
		
		setL7Title("notification.sr13.title", actionPosition, SiteRecoveryActionUtils.getActionName(srAction.getType()));
		// The description takes position, action name, job vid and job name. Unlike sr10, no
		// source-object wording is passed.
		setL7Description("notification.sr13.text", actionPosition, 
								SiteRecoveryActionUtils.getActionName(srAction.getType()),
								InventoryTypeService.toVid(job), job.getName());

		this.verdicts = verdicts;
		// The type is the base class's fixed Job string, so the serialized payload does not depend
		// on any job type descriptor.
		Custom custom = new Custom(verdicts, JOB_TYPE);
		setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
	}
}
