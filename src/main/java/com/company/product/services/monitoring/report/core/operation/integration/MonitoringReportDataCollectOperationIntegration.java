/*
 * Declares a single collection operation addressed by operation id, which may fail with
 * MonitoringReportServiceException.
 */
package com.company.product.services.monitoring.report.core.operation.integration;

import com.company.product.services.monitoring.report.core.exception.MonitoringReportServiceException;

public interface MonitoringReportDataCollectOperationIntegration {
    void collect(Long operationId) throws MonitoringReportServiceException;
}
