/*
 * Builds the persistent sr14 event for one site recovery action. Its description names the first
 * user found among the verdicts' stoppedBy values. Like sr13, it keeps the verdicts in the
 * transient field and serializes them with the Job type into UTF-8 custom info.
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
		uuid = "64AD7A96980C4E1282C3E2CD5D6705C9",
		id = AlarmSr14.SR_14,
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		})
public class AlarmSr14 extends AbstractSiteRecoveryMoreLinkEvent {
	public static final String SR_14 = "sr14";
	
	public AlarmSr14(Job job, SiteRecoveryAction srAction, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
		int actionPosition = srAction.getPosition() + 1;
		// Stays empty when the list is empty or no verdict has a stoppedBy value, and the
		// description then gets an empty user name. The verdicts list itself must not be null,
		// because size() is called on it.
		String userName = "";
		if (verdicts.size() > 0) {
			// The first non-null stoppedBy wins. For verdicts whose stoppedBy values are null, A
			// and B, the user passed on is A.
			for (RunSiteRecoveryActionResponse.Verdict verdict : verdicts) {
				if (verdict.getStoppedBy() != null) {
					userName = verdict.getStoppedBy();
					break;
				}
			}
		}

		setJobInfo(EventJobInfo.create(job.getId()));
		
		setL7Title("notification.sr14.title", actionPosition, SiteRecoveryActionUtils.getActionName(srAction.getType()));
		// The user name is the last description argument, after position, action name, job vid and
		// job name.
		setL7Description("notification.sr14.text", actionPosition, 
										SiteRecoveryActionUtils.getActionName(srAction.getType()),
										InventoryTypeService.toVid(job), job.getName(), userName);

		this.verdicts = verdicts;
		Custom custom = new Custom(verdicts, JOB_TYPE);
		setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
	}
}
