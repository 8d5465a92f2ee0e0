/*
 * run may throw any Exception, so whoever calls it must be ready to catch failures, while
 * getRunWeight keeps a default of 1 so only heavier steps need to override it.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * Every action placed in a site recovery strategy's main-run list is cast to this type.
 */
public interface SupportsMainSiteRecoveryActionRun {

    RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception;

    /**
     * Each action weighs 1 unless it overrides this.
     */
    default int getRunWeight() {
        return 1;
    }
}
