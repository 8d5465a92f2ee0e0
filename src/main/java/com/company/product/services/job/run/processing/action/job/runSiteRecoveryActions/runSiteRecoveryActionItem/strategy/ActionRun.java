/*
 * Every action step answers isStopped for a given request, so a caller can ask, before or between
 * steps, whether that request's run was stopped.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

/**
 * Step of a site recovery action run. The strategy's create returns it, and it is then cast to the
 * main, post or cleanup interfaces it supports.
 */
public interface ActionRun {

    boolean isStopped(RunSiteRecoveryActionRequest request);
}
