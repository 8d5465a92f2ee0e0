/*
 * Mutable summary of one transporter host: hostname, number of jobs, three load figures and a
 * state. Each setter returns this, so values can be filled in one chained call.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import com.company.product.services.core.state.Stateful;

public class TransporterHostSummaryDto {

    private String hostname;
    /**
     * Primitive counts and loads default to 0 when unset, so a 0 does not show whether a value was
     * supplied.
     */
    private int jobs;
    /**
     * The max, current total and additional load figures are stored independently; no relation
     * between them is checked here.
     */
    private int maxLoadFactor;
    private int currentTotalLoad;
    private int additionalLoadFactor;
    /**
     * Null until set; unlike the int fields, it has no default value.
     */
    private Stateful.STATE state;

    public String getHostname() {
        return hostname;
    }

    public TransporterHostSummaryDto setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public int getJobs() {
        return jobs;
    }

    public TransporterHostSummaryDto setJobs(int jobs) {
        this.jobs = jobs;
        return this;
    }

    public int getMaxLoadFactor() {
        return maxLoadFactor;
    }

    public TransporterHostSummaryDto setMaxLoadFactor(int maxLoadFactor) {
        this.maxLoadFactor = maxLoadFactor;
        return this;
    }

    public int getCurrentTotalLoad() {
        return currentTotalLoad;
    }

    public TransporterHostSummaryDto setCurrentTotalLoad(int currentTotalLoad) {
        this.currentTotalLoad = currentTotalLoad;
        return this;
    }

    public int getAdditionalLoadFactor() {
        return additionalLoadFactor;
    }

    public TransporterHostSummaryDto setAdditionalLoadFactor(int additionalLoadFactor) {
        this.additionalLoadFactor = additionalLoadFactor;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public TransporterHostSummaryDto setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }
}
