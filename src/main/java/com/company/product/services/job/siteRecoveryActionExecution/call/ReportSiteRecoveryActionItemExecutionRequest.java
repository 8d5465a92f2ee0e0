/*
 * Mutable report of what changed in one site recovery action item execution, the run of one item
 * of an action. The caller names the item execution, sets whichever of progress, start time or
 * state changed, and hands the object on. Fields left unset stay null, so null means "not
 * reported" rather than zero or a cleared value.
 */
package com.company.product.services.job.siteRecoveryActionExecution.call;

import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import org.joda.time.DateTime;

/**
 * What changed in one SiteRecoveryActionItemExecution: only the values that are set are stored. The setters return this so
 * calls can be chained.
 */
public class ReportSiteRecoveryActionItemExecutionRequest {
    /**
     * Names the item execution the report applies to; nothing here checks that it is set before
     * the other values.
     */
    private SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;
    private Integer progress;
    private DateTime started;
    private SiteRecoveryActionItemExecution.STATE state;

    public SiteRecoveryActionItemExecution getSiteRecoveryActionItemExecution() {
        return siteRecoveryActionItemExecution;
    }

    public ReportSiteRecoveryActionItemExecutionRequest setSiteRecoveryActionItemExecution(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution) {
        this.siteRecoveryActionItemExecution = siteRecoveryActionItemExecution;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    /**
     * Stored as given, with no range check.
     */
    public ReportSiteRecoveryActionItemExecutionRequest setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public ReportSiteRecoveryActionItemExecutionRequest setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public SiteRecoveryActionItemExecution.STATE getState() {
        return state;
    }

    public ReportSiteRecoveryActionItemExecutionRequest setState(SiteRecoveryActionItemExecution.STATE state) {
        this.state = state;
        return this;
    }
}
