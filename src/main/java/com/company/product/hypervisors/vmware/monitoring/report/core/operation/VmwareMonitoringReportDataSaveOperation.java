/*
 * Saves a monitoring report request through the VMware report service and times the call.
 * Progress, elapsed seconds and failures are logged only while global debug mode is on. A failure
 * is rethrown wrapped in VmwareMonitoringReportServiceException whatever the mode.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Saves a monitoring report, creating it when it has no vid and editing it otherwise
 */
@Component
public class VmwareMonitoringReportDataSaveOperation {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareMonitoringReportService vmwareMonitoringReportService;


    public void run(SaveMonitoringReportRequest request) throws VmwareMonitoringReportServiceException {
        // Captured before the try, so both the finished and the failed messages can compute
        // elapsed seconds from it.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        try {
            if (GlobalSettingsService.isDebugMode()) {
                alerter.l7info("monitoring.report.service.data.saving.start", request);
            }

            // The vid is the only field consulted to choose between create and edit.
            if (request.getVid() == null) {
                vmwareMonitoringReportService.create(request);
            } else {
                vmwareMonitoringReportService.edit(request);
            }
            if (GlobalSettingsService.isDebugMode()) {
                // Debug mode is read again here rather than reused from the start check.
                alerter.l7info("monitoring.report.service.data.saving.finished", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            }

        } catch (Throwable t) {
            // Outside debug mode the throwable is not logged here at all, so the caller sees only
            // the wrapped exception.
            if (GlobalSettingsService.isDebugMode()) {
                alerter.error(t);
                alerter.l7info("monitoring.report.service.data.saving.failed", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            }
            throw new VmwareMonitoringReportServiceException(t);
        }
    }
}
