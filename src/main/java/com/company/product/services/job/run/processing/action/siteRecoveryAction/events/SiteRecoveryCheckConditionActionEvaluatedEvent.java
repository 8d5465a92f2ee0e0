/*
 * Builds the persistent job event that reports how a check-condition step in a site recovery chain
 * evaluated. The constructor turns the boolean result into text and resolves a localized phrase
 * for the chosen action type, naming a target action when one is given. It then passes the
 * evaluated action's label, the result, that phrase and the job name as arguments to the
 * description key.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;

@EventObject(
        uuid = "8A8380815311675B015311675B815401",
        id = "job.site.recovery.check.condition.action.evaluated",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO }
)
public class SiteRecoveryCheckConditionActionEvaluatedEvent extends AbstractJobEvent {

    public SiteRecoveryCheckConditionActionEvaluatedEvent(Job job,
                                                          boolean result,
                                                          SiteRecoveryCheckConditionActionDetails.ACTION_TYPE actionType,
                                                          SiteRecoveryAction action,
                                                          @N SiteRecoveryAction targetAction) {

        // String.valueOf gives the text "true" or "false".
        String resultStr = String.valueOf(result);
        // A null target is allowed and yields an empty string, so the phrase lookup below still
        // receives one argument.
        String targetActionStr = targetAction != null ? SiteRecoveryActionUtils.getActionNameWithPosition(targetAction) : "";

        // The key is built from the enum's lower-cased toString, so a constant whose toString is
        // ABC_DEF looks up the key ending in action.type.abc_def. actionType must be non-null.
        // Unlike the title and description keys, this phrase is resolved now, at construction.
        String actionStr = Lang.get("site.recovery.action.check.condition.action.type." + actionType.toString().toLowerCase(), targetActionStr);

        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.site.recovery.action.item.processing.check.condition.evaluated.title");
        setL7Description("event.site.recovery.action.item.processing.check.condition.evaluated.text",
                SiteRecoveryActionUtils.getActionNameWithPosition(action), resultStr, actionStr, job.getName());
    }

}
