/*
 * Holds five repository counts as plain ints, each starting at zero when a new instance is built.
 * Each setter returns the same instance, so one status value can be filled in with a single
 * chained expression.
 */
package com.company.product.services.backup.repository.dto;

/**
 * The counts are kept separately and never summed or checked against each other here, so a caller
 * that needs a total must add them itself. Negative or overlapping counts are stored as given.
 */
public class RepositoryStatusDto {

    private int inaccessibleCount;
    private int lowerCapacityCount;
    private int detachedCount;
    private int maintenanceCount;
    private int goodCount;

    public int getInaccessibleCount() {
        return inaccessibleCount;
    }

    public int getLowerCapacityCount() {
        return lowerCapacityCount;
    }

    public int getDetachedCount() {
        return detachedCount;
    }

    public int getMaintenanceCount() {
        return maintenanceCount;
    }

    public int getGoodCount() {
        return goodCount;
    }

    /**
     * Like every setter here, it stores the value and returns this for chaining, e.g. new
     * RepositoryStatusDto().setGoodCount(3).setDetachedCount(1) leaves the other three counts at
     * 0.
     */
    public RepositoryStatusDto setInaccessibleCount(int inaccessibleCount) {
        this.inaccessibleCount = inaccessibleCount;
        return this;
    }

    public RepositoryStatusDto setLowerCapacityCount(int lowerCapacityCount) {
        this.lowerCapacityCount = lowerCapacityCount;
        return this;
    }

    public RepositoryStatusDto setDetachedCount(int detachedCount) {
        this.detachedCount = detachedCount;
        return this;
    }

    public RepositoryStatusDto setMaintenanceCount(int maintenanceCount) {
        this.maintenanceCount = maintenanceCount;
        return this;
    }

    public RepositoryStatusDto setGoodCount(int goodCount) {
        this.goodCount = goodCount;
        return this;
    }
}
