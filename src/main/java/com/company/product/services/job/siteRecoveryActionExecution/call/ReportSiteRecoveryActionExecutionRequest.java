/*
 * Mutable report of what changed in one site recovery action execution. The caller names the
 * execution, sets whichever of progress, start time or state changed, and hands the object on.
 * Fields left unset stay null, so a reader must take null as "not reported" rather than as zero or
 * a cleared value.
 */
package com.company.product.services.job.siteRecoveryActionExecution.call;

import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import org.joda.time.DateTime;

/**
 * What changed in one SiteRecoveryActionExecution: only the values that are set are stored. The setters return this so
 * calls can be chained.
 */
public class ReportSiteRecoveryActionExecutionRequest {
    /**
     * Names the execution the report applies to; nothing here checks that it is set before the
     * other values.
     */
    private SiteRecoveryActionExecution siteRecoveryActionExecution;
    private Integer progress;
    private DateTime started;
    private SiteRecoveryActionExecution.STATE state;

    public SiteRecoveryActionExecution getSiteRecoveryActionExecution() {
        return siteRecoveryActionExecution;
    }

    public ReportSiteRecoveryActionExecutionRequest setSiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) {
        this.siteRecoveryActionExecution = siteRecoveryActionExecution;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    /**
     * Stored as given, with no range check.
     */
    public ReportSiteRecoveryActionExecutionRequest setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public ReportSiteRecoveryActionExecutionRequest setStarted(DateTime started) {
        this.started = started;
        return this;
    }

    public SiteRecoveryActionExecution.STATE getState() {
        return state;
    }

    public ReportSiteRecoveryActionExecutionRequest setState(SiteRecoveryActionExecution.STATE state) {
        this.state = state;
        return this;
    }
}
