/*
 * Mutable self-backup settings: the schedule string, retention, repository selection, protection
 * password and whether file indexing data is included. Each setter returns the instance, so a
 * request can be built in one chained expression.
 */
package com.company.product.services.selfbackup.core.call;

import java.util.List;

public class ApplySettingsRequest {

    private boolean allRepositories;
    private String schedule;
    /**
     * Stays 0 if setRetention is never called.
     */
    private int retention;
    private List<Long> repositoryIds;
    private String protectionPassword;
    private boolean includeFileIndexingData;

    public boolean isAllRepositories() {
        return allRepositories;
    }

    public String getSchedule() {
        return schedule;
    }

    public int getRetention() {
        return retention;
    }

    public List<Long> getRepositoryIds() {
        return repositoryIds;
    }

    public String getProtectionPassword() {
        return protectionPassword;
    }

    public boolean isIncludeFileIndexingData() {
        return includeFileIndexingData;
    }

    public ApplySettingsRequest setAllRepositories(boolean allRepositories) {
        this.allRepositories = allRepositories;
        return this;
    }

    public ApplySettingsRequest setSchedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public ApplySettingsRequest setRetention(int retention) {
        this.retention = retention;
        return this;
    }

    public ApplySettingsRequest setRepositoryIds(List<Long> repositoryIds) {
        this.repositoryIds = repositoryIds;
        return this;
    }

    public ApplySettingsRequest setProtectionPassword(String protectionPassword) {
        this.protectionPassword = protectionPassword;
        return this;
    }

    public ApplySettingsRequest setIncludeFileIndexingData(boolean includeFileIndexingData) {
        this.includeFileIndexingData = includeFileIndexingData;
        return this;
    }

    /**
     * Prints every field except the password. The password appears as six asterisks when set and
     * as null otherwise, so its value never reaches the text.
     */
    @Override
    public String toString() {
        return "ApplySettingsRequest(" +
                "allRepositories=" + isAllRepositories() +
                ", schedule=" + getSchedule() +
                ", retention=" + getRetention() +
                ", repositoryIds=" + getRepositoryIds() +
                ", protectionPassword=" + (getProtectionPassword() != null ? "******" : null) +
                ", includeFileIndexingData=" + isIncludeFileIndexingData() +
                ")";
    }
}
