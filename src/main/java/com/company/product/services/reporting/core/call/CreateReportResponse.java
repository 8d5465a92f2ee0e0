/*
 * Wraps the generated report, which is set only through the constructor and exposed by getReport.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

public class CreateReportResponse {
    private GeneratedReport report;

    public GeneratedReport getReport() {
        return report;
    }

    public CreateReportResponse(GeneratedReport report) {
        this.report = report;
    }
}
