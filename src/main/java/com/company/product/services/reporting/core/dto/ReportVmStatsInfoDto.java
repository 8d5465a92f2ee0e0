/*
 * Holds run statistics for one named item: a run count, a success count and the last recover point
 * as already formatted text. No constructor is declared, so a new instance starts with null
 * strings and zero counts. Each setter returns this, so all fields can be filled in one chained
 * expression.
 */
package com.company.product.services.reporting.core.dto;

public class ReportVmStatsInfoDto {
    private String name;
    private int runCount;
    private int successCount;
    private String lastRecoverPoint;

    public ReportVmStatsInfoDto setName(String name) {
        this.name = name;
        return this;
    }

    public ReportVmStatsInfoDto setRunCount(int runCount) {
        this.runCount = runCount;
        return this;
    }

    public ReportVmStatsInfoDto setSuccessCount(int successCount) {
        this.successCount = successCount;
        return this;
    }

    public ReportVmStatsInfoDto setLastRecoverPoint(String lastRecoverPoint) {
        this.lastRecoverPoint = lastRecoverPoint;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getRunCount() {
        return runCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public String getLastRecoverPoint() {
        return lastRecoverPoint;
    }

}
