/*
 * During autoupdate scheduling, checks whether each enabled local tenant's event-bundle send
 * schedule overlaps the target update schedule. For each tenant id it runs as system inside that
 * tenant and rechecks that the tenant is still enabled. It then reads the system's first day of
 * week and asks the schedule calculation service whether the two schedules conflict, given the
 * minutes already spent. For each conflicting tenant, the callback receives a skip event, so one
 * call can trigger the callback several times or not at all.
 */
package com.company.product.services.home.event.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.home.event.core.event.ProductUpdateSkipScheduledSupportBundleEvent;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventBundleScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

     @Autowired
     private MultitenancyInfoService multitenancyInfoService;

     @Autowired
     private CallHomeEventService callHomeEventService;

     @Autowired
     private ScheduleCalculationService scheduleCalculationService;

     @Autowired
     private SystemFormatsResolver systemFormatsResolver;


     @Override
     public void handleAutoUpdateConflict(Schedule target, int minutesSpent, HandleScheduleConflictCallback callback) {
          // A snapshot of enabled tenants; a tenant can be disabled before its closure runs, which
          // is why the closure checks again.
          Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
          for (final String tid : tenants.keySet()) {
               new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                         // now that we are in the correct tenant space, check if tenant is still enabled

                         boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                         if (!isStillEnabled) {
                             return;
                         }

                         // Converts the system's first day of week into the schedule enum so the
                         // conflict check uses the same week start as the system formats.
                         ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
                         Schedule eventBundleSchedule = callHomeEventService.getSchedule();
                         boolean runSimultaneously = scheduleCalculationService.hasScheduleConflicts(target, eventBundleSchedule, minutesSpent, fdow);
                         if (runSimultaneously) {
                              // A new event is created for each conflicting tenant rather than one
                              // shared event.
                              callback.handle(new ProductUpdateSkipScheduledSupportBundleEvent());
                         }
                    }
               }.runAsSystemNoException(tid);
          }
     }

}
