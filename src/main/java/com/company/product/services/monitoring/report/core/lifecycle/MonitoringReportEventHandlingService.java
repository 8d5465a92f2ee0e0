/*
 * Connects report lifecycle events to hypervisor-specific integrations. Once the master tenant is
 * enabled at startup, the service hands itself to the monitoring alerter, and its two
 * @EventListener handlers then react to saved and deleted reports. Each handler picks the
 * MonitoringReportServiceIntegration keyed by the event's hypervisor type. A save triggers data
 * collection and a creation mail, and a delete triggers removal of report data. Failures go to the
 * alerter instead of being rethrown.
 */
package com.company.product.services.monitoring.report.core.lifecycle;

import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.report.core.events.MonitoringReportDeletedEvent;
import com.company.product.services.monitoring.report.core.events.MonitoringReportSavedEvent;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MonitoringReportEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Registration happens only for the master tenant during startup; other tenants and later
        // enable calls skip it.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onMonitoringReportSaved(MonitoringReportSavedEvent event) {
        try {
            // Collection runs before the mail, so if collectData throws, the catch below skips
            // sendMailCreatedReport and only the alert is raised.
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class)
                    .get(event.getHvType())
                    .collectData(event.getReportId());
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class)
                    .get(event.getHvType())
                    .sendMailCreatedReport(event.getReportId());
        } catch (Throwable t) {
            // Catching Throwable keeps any failure, errors included, from propagating out of the
            // handler.
            alerter.error(t);
        }
    }

    @EventListener
    @SuppressWarnings("unused")
    private void onMonitoringReportDeleted(MonitoringReportDeletedEvent event) {
        try {
            integrationLocatorService.getIntegrations(MonitoringReportServiceIntegration.class)
                    .get(event.getHvType())
                    .deleteReportData(event.getIdList());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
