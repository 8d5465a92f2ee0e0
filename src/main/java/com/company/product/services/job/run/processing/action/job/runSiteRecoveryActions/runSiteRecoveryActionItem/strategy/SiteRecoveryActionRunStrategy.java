/*
 * Implementations build their answer from the job run context alone, so the actions returned for
 * one type can differ from one job run to the next; the interface itself holds no state.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;

/**
 * Supplies the main and post actions of one site recovery action type. Strategies register
 * themselves with the job runner under that type.
 */
public interface SiteRecoveryActionRunStrategy {

    GetSiteRecoveryActionActionsResponse getActions(JobRunContext context);
}
