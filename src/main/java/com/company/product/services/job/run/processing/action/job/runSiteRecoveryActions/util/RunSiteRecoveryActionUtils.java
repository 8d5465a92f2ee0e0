/*
 * Helpers for site recovery actions: a predicate that says whether an action runs asynchronously,
 * and a five-second interval for polling completion.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.util;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;

public class RunSiteRecoveryActionUtils {

    public static boolean shouldRunAsync(SiteRecoveryAction siteRecoveryAction) {
        // True only for START_IMMEDIATELY; equals is called on the waiting behavior, so a null
        // behavior throws.
        return siteRecoveryAction.getWaitingBehavior().equals(SiteRecoveryAction.WAITING_BEHAVIOR.START_IMMEDIATELY);
    }

    /**
     * periodically wait time to check if recovery action complete
     */
    public static final long CHECK_STATE_WAIT = 5 * 1000L;
}
