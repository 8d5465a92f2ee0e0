/*
 * Wraps the generated backup code report. The report is set once in the constructor and read
 * through getReport, with no setter.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

public class CreateUserAuthenticationBackupCodeReportResponse {
    private GeneratedReport report;

    public CreateUserAuthenticationBackupCodeReportResponse(GeneratedReport report) {
        this.report = report;
    }

    public GeneratedReport getReport() {
        return report;
    }
}
