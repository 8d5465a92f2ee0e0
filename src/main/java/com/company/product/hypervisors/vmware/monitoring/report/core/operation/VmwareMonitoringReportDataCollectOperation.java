/*
 * Collects data for one monitoring report, looked up by id. Reports whose end date has passed are
 * skipped. Every other report is sent by its type to the matching process method of the VMware
 * report service. HOST and VM reports are accepted but do no work, and any other type raises
 * FeatureNotSupportedException. Start, finish and duration messages go to the monitoring alerter.
 * Any failure, including one from the lookup itself, is logged and rethrown wrapped in
 * MonitoringReportServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.report.core.exception.MonitoringReportServiceException;
import com.company.product.services.monitoring.report.core.operation.integration.MonitoringReportDataCollectOperationIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareMonitoringReportDataCollectOperation
        implements MonitoringReportDataCollectOperationIntegration {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareMonitoringReportService vmwareMonitoringReportService;


    @Override
    public void collect(Long reportId) throws MonitoringReportServiceException {
        // Taken once before the try, so the expiry check and the elapsed seconds in both the
        // finished and failed messages measure from the same instant.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        try {
            MonitoringReport report = vmwareMonitoringReportService.getById(reportId);

            alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{report}),
                    "monitoring.report.service.data.collection.start");

            // Reports whose end date has passed get no more data
            if (now.getMillis() > report.getToDate().getMillis()) {
                // Logs the report vid, its end date and the current time. Only a strictly later
                // time skips the report: toDate 10:00:00.000 and now 10:00:00.001 returns here,
                // while equal millis still collect.
                alerter.l7info(Options.prefixedBy(new Identifiable[]{report}),
                        "monitoring.report.not.collect.data",
                        InventoryTypeService.toVid(report),
                        report.getToDate(),
                        now);
                // Returning here skips the finished message, so an expired report logs only start
                // and not-collect.
                return;
            }

            // Collect data for report
            switch (report.getType()) {
                case INFRASTRUCTURE:
                    vmwareMonitoringReportService.processInfrastructureReport(report);
                    break;
                case PROTECTION:
                    vmwareMonitoringReportService.processProtectionReport(report);
                    break;
                case DATASTORE:
                    vmwareMonitoringReportService.processDatastoreReport(report);
                    break;
                // HOST and VM fall through to break, so they still log a finished message even
                // though nothing was collected.
                case HOST:
                case VM:
                    break;
                default:
                    // Thrown inside the try, so the catch below logs it and wraps it like any
                    // other failure.
                    throw new FeatureNotSupportedException(
                            "Feature not supported report type: " + report.getType());
            }
            alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{report}),
                    "monitoring.report.service.data.collection.finished",
                    Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds());
        } catch (Throwable t) {
            alerter.error(t);
            // This message has no report prefix because report is unset when getById itself
            // throws.
            alerter.l7info(
                    "monitoring.report.service.data.collection.failed",
                    Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds());
            throw new MonitoringReportServiceException(t);
        }
    }
}
