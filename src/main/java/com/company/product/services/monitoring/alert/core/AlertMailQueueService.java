/*
 * Schedules the periodic alert-template email job when a tenant is enabled. Only the master
 * tenant's enable event queues it, as a task run under the master system account on a silent
 * schedule, whose body calls the mail operation's run method.
 */
package com.company.product.services.monitoring.alert.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.monitoring.alert.core.operation.SendAlertTemplateTriggeredMailOperation;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Alert template trigger service that process Alert Template which are created.
 *
 *
 */
@Service
public class AlertMailQueueService implements TenantLifecycleAware
{
   @Autowired
   protected TaskExecutorService taskExecutorService;

   @Autowired
   private SendAlertTemplateTriggeredMailOperation sendAlertTemplateTriggeredMailOperation;

   @Override
   public void tenantEnable( TenantLifecycleRequest request ) throws Exception
   {
      // Other tenants' enable events queue nothing.
      if ( request.isMasterTenant() )
      {
         final String name = Lang.get( "monitoring.alerttemplate.email.task.name" );
         // The same localized name is used as both the task name and the schedule name; the
         // schedule gets a fresh random UUID on each enable, and MINUTE with 5 gives a period of
         // five minutes.
         taskExecutorService.queueUnique( name,
            BasicAccountInfo.createMasterSystem(),
            Schedule.createPeriodical( UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 5, null ).beSilent(),
            ( TaskClosure ) factory -> sendAlertTemplateTriggeredMailOperation.run() );
      }
   }
}
