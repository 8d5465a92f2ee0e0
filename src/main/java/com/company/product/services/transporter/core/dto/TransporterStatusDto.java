/*
 * Counts of transporters by state: total, inaccessible, working and idle. Each setter returns
 * this, so one dto can be filled in a single chained expression, and any count left unset stays 0.
 */
package com.company.product.services.transporter.core.dto;

public class TransporterStatusDto {
    private int totalCount;
    private int inaccessibleCount;
    private int workingCount;
    private int idleCount;

    public int getTotalCount() {
        return totalCount;
    }

    public int getInaccessibleCount() {
        return inaccessibleCount;
    }

    public int getWorkingCount() {
        return workingCount;
    }

    public int getIdleCount() {
        return idleCount;
    }

    /**
     * Nothing here ties totalCount to the sum of the other three counts.
     */
    public TransporterStatusDto setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        return this;
    }

    public TransporterStatusDto setInaccessibleCount(int inaccessibleCount) {
        this.inaccessibleCount = inaccessibleCount;
        return this;
    }

    public TransporterStatusDto setWorkingCount(int workingCount) {
        this.workingCount = workingCount;
        return this;
    }

    public TransporterStatusDto setIdleCount(int idleCount) {
        this.idleCount = idleCount;
        return this;
    }
}
