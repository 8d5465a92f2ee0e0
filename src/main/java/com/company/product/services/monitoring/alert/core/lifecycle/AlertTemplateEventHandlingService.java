/*
 * Reacts to a tenant being enabled by queueing a background task that tells every
 * AlertTemplateServiceIntegration to start alert template monitoring. For the master tenant at
 * startup, it first registers itself as a listener on the monitoring Alerter. Failures to queue
 * the task, and failures inside it, go to that Alerter and are not thrown, so the lifecycle
 * callback returns normally.
 */
package com.company.product.services.monitoring.alert.core.lifecycle;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AlertTemplateEventHandlingService implements TenantLifecycleAware {

  @Autowired
  @Qualifier("AlerterMonitoring")
  private Alerter alerter;
  @Autowired
  private IntegrationLocatorService integrationLocatorService;
  @Autowired
  protected TaskExecutorService taskExecutorService;

  @Override
  public void tenantAfterEnable(TenantLifecycleRequest request) {
    // The listener is registered only for the master tenant at startup; the scheduling below runs
    // for every enabled tenant.
    if (request.isMasterTenant() && request.isStartup()) {
      alerter.addListenersForInstance(this);
    }

    scheduleAlertTemplateOperations(request.getTid());
  }

  private void scheduleAlertTemplateOperations(String tid) {
    try {
      // The task is queued under the system account built for this tenant id; this catch only
      // covers a failure to queue.
      taskExecutorService.queue(Lang.get("monitoring.alerttemplate.services.data.collection.initialization", new Object[0]),
          BasicAccountInfo.createSystem(tid), factory -> {
            startAlertTemplateMonitoring();
          });
    } catch (Exception e) {
      alerter.error(e);
    }
  }

  private void startAlertTemplateMonitoring() {
    try {
      if (!canUseAlertTemplate()) {
        return;
      }

      IntegrationHolder<AlertTemplateServiceIntegration> dataCollectorIntegration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class);
      for (AlertTemplateServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
        integration.startMonitoringAlertTemplate();
      }
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Returns true every time, so the guard in startAlertTemplateMonitoring never stops a run.
   */
  private boolean canUseAlertTemplate() {
    return true;
  }
}
