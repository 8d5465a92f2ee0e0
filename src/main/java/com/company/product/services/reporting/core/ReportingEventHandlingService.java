/*
 * Ties automatic report scheduling to tenant lifecycle and settings changes. Enabling a tenant
 * starts scheduling and disabling it stops it, each under that tenant's system identity; on
 * startup the master tenant also registers the report-data storage folder and passes this instance
 * to the alerter's listener registration. When a scheduled-report setting changes, the schedule is
 * recomputed, and in single-tenant mode a new system e-mail address turns on job report and error
 * mails that were never configured. Errors from setting changes go to the alerter instead of being
 * thrown.
 */
package com.company.product.services.reporting.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.reporting.core.operations.CreateAutomaticReportsOperation;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ReportingEventHandlingService implements TenantLifecycleAware {

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Autowired
  private StorageFolderService storageFolderService;

  @Autowired
  private LicensingService licensingService;

  @Autowired
  private CreateAutomaticReportsOperation createAutomaticReportsOperation;

  @Override
  public void tenantEnable(TenantLifecycleRequest request) throws Exception {
    // Folder registration and listener setup happen only at startup and only for the master
    // tenant, while the scheduling below runs for every tenant being enabled.
    if (request.isStartup() && request.isMasterTenant()) {
      storageFolderService.register("report-data", true, false);
      alerter.addListenersForInstance(this);
    }
    // Scheduling runs as the system user of the tenant named by request.getTid().
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        createAutomaticReportsOperation.startScheduling();
        return null;
      }
    }.runAsSystemNoException(request.getTid());
  }

  @Override
  public void tenantDisable(TenantLifecycleRequest request) throws Exception {
    removeAllTenantData(request.getTid());
  }

  @EventListener
  private void onSettingChanged(SettingChangedEvent event) {
    // Reset scheduled job when anything related to it is changed
    if (event.getName().equals("system.email.send.scheduled.reports")
        || event.getName().equals("system.email.send.scheduled.protection.coverage.reports")
        || event.getName().equals("system.email.send.scheduled.failed.item.protection.reports")
        || event.getName().equals("system.email.scheduled.report.schedule")) {
      // Any of these four settings can alter the scheduled reports, so the schedule is rebuilt; a
      // failure is logged rather than propagated.
      try {
        createAutomaticReportsOperation.updateScheduling();
      } catch (ReportingServiceException e) {
        alerter.error(e);
      }
    }

    // Only in single-tenant mode does the system address seed defaults for the job report and
    // error mails.
    if ("system.email.to".equals(event.getName()) && !MultitenancyInfoService.isMultitenancyModeEnabled()) {
      try {
        // Values come back in argument order: index 0 is the job report flag, index 1 the errors
        // flag.
        List<String> values = settingsService.getValues("system.email.send.job.reports", "system.email.send.errors");
        // A null value means the flag was never set, so an explicit true or false chosen earlier
        // is left alone; job reports also need a license allowing job reporting. For example, with
        // both flags unset and reporting licensed, both become true and both recipient lists take
        // the new address.
        if ((values.get(0) == null) && licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_REPORTING, true)) {
          settingsService.setValues("system.email.send.job.reports", Boolean.TRUE.toString(),
              "system.email.job.report.recipient.list", event.getNewValue());
        }
        // Error mails are switched on without any license check.
        if (values.get(1) == null) {
          settingsService.setValues("system.email.send.errors", Boolean.TRUE.toString(), "system.email.recipient.list",
              event.getNewValue());
        }
      } catch (SettingServiceException e) {
        alerter.error(e);
      }
    }
  }

  /**
   * Stops scheduling for the tenant under its system identity, mirroring the start in
   * tenantEnable.
   */
  private void removeAllTenantData(String tid) {
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        createAutomaticReportsOperation.stopScheduling();
        return null;
      }
    }.runAsSystemNoException(tid);
  }

}
