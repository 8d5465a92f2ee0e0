/*
 * Bundles everything one run of a site recovery action item needs. That is the job run context,
 * the action-wide and per-item contexts, the progress listener, and the action with its details.
 * It also holds the source object being recovered, its item execution record, and the lists of
 * main and post run steps. Two flags mark planned failover and test mode, and both are false by
 * default. All setters return this, so a request is built in one chain, and none of them checks
 * its argument.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.ArrayList;
import java.util.List;

public class RunSiteRecoveryActionItemRequest {

    private JobRunContext jobRunContext;
    private RunSiteRecoveryActionContext actionRunContext;
    private RunSiteRecoveryActionItemContext actionItemContext;
    private ProgressListener progressListener;
    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private SourceObject siteRecoveryObject;
    private SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;
    /**
     * Starts as an empty list rather than null, so callers can iterate it even if
     * setMainRunActions is never called. The wildcard type lets nothing but null be added through
     * this reference.
     */
    private List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions = new ArrayList<>();
    /**
     * Also starts empty instead of null, and the wildcard likewise blocks adding elements through
     * this reference.
     */
    private List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions = new ArrayList<>();
    /**
     * The two flags stay false unless their setters are called.
     */
    private boolean isPlannedFailover = false;
    private boolean isTestMode = false;

    public JobRunContext getJobRunContext() {
        return jobRunContext;
    }

    public RunSiteRecoveryActionItemRequest setJobRunContext(JobRunContext jobRunContext) {
        this.jobRunContext = jobRunContext;
        return this;
    }

    public RunSiteRecoveryActionContext getActionRunContext() {
        return actionRunContext;
    }

    public RunSiteRecoveryActionItemRequest setActionRunContext(RunSiteRecoveryActionContext actionRunContext) {
        this.actionRunContext = actionRunContext;
        return this;
    }

    public RunSiteRecoveryActionItemRequest setActionItemContext(RunSiteRecoveryActionItemContext actionItemContext) {
        this.actionItemContext = actionItemContext;
        return this;
    }

    public RunSiteRecoveryActionItemContext getActionItemContext() {
        return actionItemContext;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RunSiteRecoveryActionItemRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public SiteRecoveryAction getSiteRecoveryActionWithDetails() {
        return siteRecoveryActionWithDetails;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryActionWithDetails(SiteRecoveryAction siteRecoveryActionWithDetails) {
        this.siteRecoveryActionWithDetails = siteRecoveryActionWithDetails;
        return this;
    }

    public SourceObject getSiteRecoveryObject() {
        return siteRecoveryObject;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryObject(SourceObject siteRecoveryObject) {
        this.siteRecoveryObject = siteRecoveryObject;
        return this;
    }

    public SiteRecoveryActionItemExecution getSiteRecoveryActionItemExecution() {
        return siteRecoveryActionItemExecution;
    }

    /**
     * Writes the same field as setSiteRecoveryActionExecution, so the last call to either setter
     * wins.
     */
    public RunSiteRecoveryActionItemRequest setSiteRecoveryActionItemExecution(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution) {
        this.siteRecoveryActionItemExecution = siteRecoveryActionItemExecution;
        return this;
    }

    /**
     * Reads the same field as getSiteRecoveryActionItemExecution, so the two getter names are
     * interchangeable.
     */
    public SiteRecoveryActionItemExecution getSiteRecoveryActionExecution() {
        return siteRecoveryActionItemExecution;
    }

    public RunSiteRecoveryActionItemRequest setSiteRecoveryActionExecution(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution) {
        this.siteRecoveryActionItemExecution = siteRecoveryActionItemExecution;
        return this;
    }

    public List<? extends SupportsMainSiteRecoveryActionItemRun> getMainRunActions() {
        return mainRunActions;
    }

    /**
     * Passing null replaces the empty default, and getMainRunActions then returns null.
     */
    public RunSiteRecoveryActionItemRequest setMainRunActions(List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions) {
        this.mainRunActions = mainRunActions;
        return this;
    }

    public List<? extends SupportsPostSiteRecoveryActionItemRun> getPostRunActions() {
        return postRunActions;
    }

    /**
     * Passing null replaces the empty default, and getPostRunActions then returns null.
     */
    public RunSiteRecoveryActionItemRequest setPostRunActions(List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions) {
        this.postRunActions = postRunActions;
        return this;
    }

    public boolean isPlannedFailover() {
        return isPlannedFailover;
    }

    public RunSiteRecoveryActionItemRequest setPlannedFailover(boolean plannedFailover) {
        isPlannedFailover = plannedFailover;
        return this;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public RunSiteRecoveryActionItemRequest setTestMode(boolean testMode) {
        isTestMode = testMode;
        return this;
    }
}
