/*
 * Hooks activity housekeeping into tenant lifecycle events, acting only for normal tenants. On
 * enable it schedules an hourly, unique task that deletes activities older than the configured
 * retention. After enable it queues a one-off task that cleans up activities left running when the
 * process crashed. Both tasks run under the system account.
 */
package com.company.product.services.activity.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityEventHandlingService implements TenantLifecycleAware {

  @Autowired
  private TaskExecutorService taskExecutorService;
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;
  @Autowired
  private ActivityService activityService;
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  @Override
  public void tenantEnable(TenantLifecycleRequest request) throws Exception {
    if (request.isNormalTenant()) {
      scheduleActivityRemoval();
    }
  }

  @Override
  public void tenantAfterEnable(TenantLifecycleRequest request) {
    if (request.isNormalTenant()) {
      // Queued asynchronously once the tenant is fully enabled, so crashed runs are cleaned
      // without delaying the enable step.
      taskExecutorService.queue(Lang.get("activity.startup.clean"), null, factory -> cleanCrashedRunningActivities(request));
    }
  }

  private void scheduleActivityRemoval() {
    String name = Lang.get("activity.scheduling.service.removal");
    // The task is unique by name, runs as the master system account, repeats every 1 hour and is
    // marked silent.
    taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
            Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent(),
            (TaskClosure) factory -> killExpiredActivities());
  }

  private void killExpiredActivities() {
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        // The setting holds a whole number of days; with 30, the cutoff is the current time minus
        // 30 days, and a non-numeric value throws NumberFormatException.
        String daysStr = settingsService.getValue("system.job.executions.store.days");
        int ttlDays = Integer.parseInt(daysStr);
        DateTime dateTime = new DateTime().minusDays(ttlDays);
        activityService.removeOlderThan(dateTime);
        return null;
      }
    }.runAsSystemNoException();
  }

  private void cleanCrashedRunningActivities(TenantLifecycleRequest request) {
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        try {
          activityService.cleanCrashedRunningActivities();
        } catch (Throwable t) {
          alerter.error(t);
        }
        return null;
      }
    }.runAsSystemNoException(request.getTid());
  }
}
