/*
 * Saves an alert template from a request, creating it when the request has no vid and editing the
 * existing one otherwise. Timing is logged only in debug mode.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertTemplateService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareAlertTemplateDataSaveOperation {
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private MonitoringAlertTemplateService monitoringAlertTemplateService;

    /**
     * Any failure is rethrown wrapped in VmwareAlertTemplateServiceException, including a null
     * request, which fails on getVid. The error and elapsed seconds are logged only in debug mode,
     * so outside it the cause reaches callers only through the exception.
     */
    public void run(SaveAlertTemplateRequest request) throws VmwareAlertTemplateServiceException {
        final DateTime startTime = DatetimeUtils.getCurrentDatetime();
        try {
            if (GlobalSettingsService.isDebugMode()) {
                alerter.l7info("monitoring.alerttemplate.service.data.saving.start", request);
            }

            // A null vid is the only sign of a new template. Any non-null vid goes to edit, even
            // one that matches no stored template.
            if (request.getVid() == null) {
                monitoringAlertTemplateService.create(request);
            } else {
                monitoringAlertTemplateService.edit(request);
            }

            if (GlobalSettingsService.isDebugMode()) {
                alerter.l7info("monitoring.alerttemplate.service.data.saving.finished", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            }
        } catch (Throwable t) {
            if (GlobalSettingsService.isDebugMode()) {
                alerter.error(t);
                alerter.l7info("monitoring.alerttemplate.service.data.saving.failed", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            }

            throw new VmwareAlertTemplateServiceException(t);
        }
    }
}
