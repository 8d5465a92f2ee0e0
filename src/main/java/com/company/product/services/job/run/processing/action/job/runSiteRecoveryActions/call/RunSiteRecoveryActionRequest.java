/*
 * Input for running a whole site recovery action: the job run context, a progress calculator, the
 * action with its details, its execution record, the action-wide context and a stop listener. It
 * is a plain holder whose setters return this, so callers can build it in one chained expression.
 * No setter validates its argument, so any field left unset reads back as null.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress.ProgressCalculator;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

public class RunSiteRecoveryActionRequest {
    
    private JobRunContext jobRunContext;
    private ProgressCalculator progressCalculator;
    private SiteRecoveryAction siteRecoveryActionWithDetails;
    /**
     * Execution record of the whole action, a different type from the
     * SiteRecoveryActionItemExecution held by item requests.
     */
    private SiteRecoveryActionExecution siteRecoveryActionExecution;
    /**
     * Same RunSiteRecoveryActionContext type that RunSiteRecoveryActionItemRequest holds, so one
     * context object can be passed from this request to each item request.
     */
    private RunSiteRecoveryActionContext actionRunContext;
    /**
     * Null until setStopListener is called, since there is no default.
     */
    private StopListener stopListener;

    public StopListener getStopListener() {
        return stopListener;
    }

    /**
     * Stores the listener as given and returns this request, so it can start a chain before the
     * other setters.
     */
    public RunSiteRecoveryActionRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public JobRunContext getJobRunContext() {
        return jobRunContext;
    }

    public RunSiteRecoveryActionRequest setJobRunContext(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
        return this;
    }

    public ProgressCalculator getProgressCalculator() {
        return progressCalculator;
    }

    public RunSiteRecoveryActionRequest setProgressCalculator(ProgressCalculator progressCalculator) {
        this.progressCalculator = progressCalculator;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public RunSiteRecoveryActionRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }

    public SiteRecoveryActionExecution getSiteRecoveryActionExecution() {
        return siteRecoveryActionExecution;
    }

    public RunSiteRecoveryActionRequest setSiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) {
        this.siteRecoveryActionExecution = siteRecoveryActionExecution;
        return this;
    }

    public RunSiteRecoveryActionContext getActionRunContext() {
        return actionRunContext;
    }

    public RunSiteRecoveryActionRequest setActionRunContext(RunSiteRecoveryActionContext actionRunContext) {
        this.actionRunContext = actionRunContext;
        return this;
    }
}
