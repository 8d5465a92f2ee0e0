/*
 * Wraps the generated recovery point size report. The field is set only by the constructor and has
 * no setter.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

public class CreateRecoveryPointSizeReportResponse {
    private GeneratedReport report;

    public CreateRecoveryPointSizeReportResponse(GeneratedReport report) {
        this.report = report;
    }

    public GeneratedReport getReport() {
        return report;
    }
}
