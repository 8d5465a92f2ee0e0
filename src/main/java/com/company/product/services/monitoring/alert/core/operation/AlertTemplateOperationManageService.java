/*
 * Starts a periodic background job that gathers alert template data and passes it on for rule
 * evaluation. start queues one schedule that fires every FREQ_DATA_COL seconds. Each run calls
 * collect on the given collector and, if the result is not empty, passes the whole list to
 * processAlertTemplateRule on every AlertTemplateServiceIntegration found.
 */
package com.company.product.services.monitoring.alert.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.monitoring.alert.core.operation.integration.AlertTemplateDataCollectOperationIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AlertTemplateOperationManageService {

  @Autowired
  @Qualifier("AlerterMonitoring")
  private Alerter alerter;
  @Autowired
  protected TaskExecutorService taskExecutorService;
  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  /**
   * The period in seconds, since the schedule uses EveryType.SECOND; 20 means one collection run
   * every twenty seconds.
   */
  private static final int FREQ_DATA_COL = 20;

  public void start(AlertTemplateDataCollectOperationIntegration service) throws AlertTemplateServiceException {
    try {
      String taskName = Lang.get("monitoring.alerttemplate.service.data.collection.init.thread", new Object[0]);
      // The schedule belongs to the master system account and is marked silent; the same localized
      // task name goes to both the schedule and queueUnique.
      Schedule schedule = Schedule.createPeriodical(
          BasicAccountInfo.createMasterSystem().toString(),
          taskName, ScheduleConstants.EveryType.SECOND, FREQ_DATA_COL, null)
          .beSilent();
      taskExecutorService.queueUnique(
          taskName,
          BasicAccountInfo.createSystem(),
          schedule,
          (TaskClosure) factory -> runProcessAlert(service));
    } catch (Throwable t) {
      // Any failure while building or queueing the schedule, errors included, is wrapped in
      // AlertTemplateServiceException for the caller.
      throw new AlertTemplateServiceException(t);
    }
  }

  private void runProcessAlert(AlertTemplateDataCollectOperationIntegration service) {
    try {
      List<AlertTemplateCollectedDataDto> collectedDataDtos = service.collect();
      // An empty batch skips the integration lookup entirely; a null result would throw here and
      // be logged below.
      if (collectedDataDtos.isEmpty()) {
        return;
      }

      IntegrationHolder<AlertTemplateServiceIntegration> dataCollectorIntegration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class);
      for (AlertTemplateServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
        integration.processAlertTemplateRule(collectedDataDtos);
      }
    } catch (Throwable t) {
      // Failures in a run are logged, not rethrown, so they never reach the task executor.
      alerter.error(t);
    }
  }
}
