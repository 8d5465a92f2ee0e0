/*
 * Tells the auto-update scheduler whether its planned run would collide with the automatic report
 * schedule of any enabled local tenant. For each tenant, running as that tenant's system user, it
 * compares the update schedule with the report schedule using the configured first day of the
 * week. Every conflict passes a skip event naming the report schedule to the supplied callback, so
 * the callback can be called once per conflicting tenant, or not at all.
 */
package com.company.product.services.reporting.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.reporting.core.events.ProductUpdateSkipScheduledReportEvent;
import com.company.product.services.reporting.core.operations.CreateAutomaticReportsOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportingScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

  @Autowired
  private MultitenancyInfoService multitenancyInfoService;

  @Autowired
  private CreateAutomaticReportsOperation createAutomaticReportsOperation;

  @Autowired
  private ScheduleCalculationService scheduleCalculationService;

  @Autowired
  private SystemFormatsResolver systemFormatsResolver;

  @Override
  public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent,
      final HandleScheduleConflictCallback callback) {
    Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
    // The tenant map is taken once before the loop, so each tenant's state is checked again inside
    // the closure.
    for (final String tid : tenants.keySet()) {
      new RunAsClosureNoReturn() {
        @Override
        public void execute() {
          // A tenant disabled since the map was read is skipped instead of having its schedule
          // examined.
          boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
          if (!isStillEnabled) {
            return;
          }

          // Week-based schedules depend on which day starts the week, so the system setting is
          // converted to the enum the calculation expects.
          ScheduleConstants.FIRST_DAY_OF_WEEK firstDay = DtoHelperService.convertTo(
              ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
          Schedule reportSchedule = createAutomaticReportsOperation.getSchedule();
          // ScheduleCalculationService compares the update schedule, minutesSpent and the report
          // schedule; true means the two would run at the same time.
          boolean runSimultaneously =
              scheduleCalculationService.hasScheduleConflicts(target, reportSchedule, minutesSpent, firstDay);
          if (runSimultaneously) {
            callback.handle(new ProductUpdateSkipScheduledReportEvent(reportSchedule.getName()));
          }
        }
      }.runAsSystemNoException(tid);
    }
  }

}
