/*
 * Ties the monitoring collection to the tenant lifecycle. After a tenant is enabled, a task
 * running as that tenant's system account calls startMonitoring, which asks every
 * MonitoringServiceIntegration to start. On disable, monitoringOperationManageService.stopAll is
 * called directly within the lifecycle call.
 */
package com.company.product.services.monitoring.metric.core.lifecycle;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.operation.MonitoringOperationManageService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Starts the collection of monitoring data each time a tenant is enabled, and stops the tenant's
 * collections when it is disabled.
 */
@Service
public class MonitoringEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MonitoringOperationManageService monitoringOperationManageService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        try {
            // Starting runs inside a queued task rather than in the lifecycle call. A failure to
            // queue is logged and not rethrown, so enabling the tenant goes on.
            taskExecutorService.queue(Lang.get("monitoring.services.data.collection.initialization"),
                    BasicAccountInfo.createSystem(request.getTid()), factory -> startMonitoring());
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) {
        // Unlike the enable path, nothing is caught here, so a runtime failure of stopAll reaches
        // the lifecycle caller.
        monitoringOperationManageService.stopAll();
    }

    /**
     * A hypervisor type that fails to start is logged, and the others are still started.
     */
    private void startMonitoring() {
        for (MonitoringServiceIntegration integration : integrationLocatorService.getIntegrations(MonitoringServiceIntegration.class).getIntegrations()) {
            // Throwable is caught per integration, so even an Error from one integration does not
            // stop the others from being started.
            try {
                integration.startMonitoring();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
