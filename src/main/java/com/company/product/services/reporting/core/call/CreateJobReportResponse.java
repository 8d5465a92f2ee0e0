/*
 * Immutable job report result holding the generated report, a last-run status string and a job
 * count, all set once in the constructor and read through Lombok getters.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.Getter;

public class CreateJobReportResponse {
    @Getter
    private final GeneratedReport report;

    @Getter
    private final String lastRunStatus;

    @Getter
    private final int jobCount;

    public CreateJobReportResponse(
            GeneratedReport report,
            String lastRunStatus,
            int countJobs
            ) {
        this.report = report;
        this.lastRunStatus = lastRunStatus;
        // The countJobs argument is read back with getJobCount.
        this.jobCount = countJobs;
    }
}
