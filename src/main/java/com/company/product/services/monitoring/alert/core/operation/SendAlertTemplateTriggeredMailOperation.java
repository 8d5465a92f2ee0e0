/*
 * Sends triggered-alert mail for every enabled tenant, the master included, by calling sendMail on
 * each AlertHistoryServiceIntegration under that tenant's system account. It does nothing when
 * email is not configured, when another call is already running, or when the master tenant is not
 * enabled.
 */
package com.company.product.services.monitoring.alert.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendAlertTemplateTriggeredMailOperation {

  @Autowired
  private MultitenancyInfoService multitenancyInfoService;
  @Autowired
  private IntegrationLocatorService integrationLocatorService;
  @Autowired
  private EmailService emailService;

  /**
   * Prevents overlapping runs: tryLock makes a concurrent second call return at once instead of
   * waiting.
   */
  private final Lock singleUseLock = new ReentrantLock();

  public void run() {
    if (!emailService.isConfigured()) {
      return;
    }

    if (!singleUseLock.tryLock()) {
      return;
    }

    try {
      // This check comes after the lock is taken, so the finally block still releases the lock on
      // this early return.
      if (!MultitenancyInfoService.isMasterTenantEnabled()) {
        return;
      }

      Map<String, TenantInfo> tenantsInfoMap = multitenancyInfoService.getEnabledTenantsWithMaster();
      for (String tid : tenantsInfoMap.keySet()) {
        // A new closure runs for each tenant id, so the integrations are looked up again inside
        // each tenant's system account.
        new RunAsClosure() {
          @Override
          public <T> T execute() throws Exception {
            IntegrationHolder<AlertHistoryServiceIntegration> integrations = integrationLocatorService.getIntegrations(AlertHistoryServiceIntegration.class);
            for (AlertHistoryServiceIntegration integration : integrations.getIntegrations()) {
              integration.sendMail();
            }
            return null;
          }
        }.runAsSystemNoException(tid);
      }
    } finally {
      singleUseLock.unlock();
    }
  }

}
