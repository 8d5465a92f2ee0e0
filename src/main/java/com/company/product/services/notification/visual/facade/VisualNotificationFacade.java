/*
 * Exposes visual notification counters through the remoting API. getNotifications asks
 * VisualNotificationService for one state snapshot and maps it into a GetNotificationsResponseDto
 * with job, config, activity and monitoring sections. Per-type counts are read from the snapshot's
 * state map by the two private helpers, which turn a missing type into zero. The inventory and
 * overall config totals come straight from the snapshot instead. Any failure, checked or not,
 * leaves the method as VisualNotificationManagementException.
 */
package com.company.product.services.notification.visual.facade;

import com.company.product.api.services.notification.visual.VisualNotificationManagement;
import com.company.product.api.services.notification.visual.VisualNotificationManagementException;
import com.company.product.api.services.notification.visual.dto.ActivityNotificationStateInfoDto;
import com.company.product.api.services.notification.visual.dto.ConfigNotificationStateInfoDto;
import com.company.product.api.services.notification.visual.dto.GetNotificationsResponseDto;
import com.company.product.api.services.notification.visual.dto.JobNotificationStateInfoDto;
import com.company.product.api.services.notification.visual.dto.MonitoringNotificationStateInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.notification.visual.core.VisualNotificationService;
import com.company.product.services.notification.visual.core.call.GetNotificationStateResponse;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(VisualNotificationManagement.class)
public class VisualNotificationFacade implements VisualNotificationManagement {

  /**
   * Injected by Spring and queried once per request; it is the only data source of this facade.
   */
  @Autowired
  private VisualNotificationService visualNotificationService;

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = true, disableBuffering = true)
  @Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
  @RunOneAtATime(reason = LockingConstants.LOCK_REASON.GET_NOTIFICATION, throwException = false)
  public GetNotificationsResponseDto getNotifications() throws VisualNotificationManagementException {
    try {
      // One snapshot serves every count below, so all sections describe the same state rather than
      // separate reads.
      GetNotificationStateResponse response = visualNotificationService.getNotificationState();
      // Setters chain on the DTO. Config takes six values in constructor order: inventory total,
      // transporter, repository, tape, license, then overall total, so swapping two positions
      // still compiles but mislabels counts. Activity is the only section given a running count as
      // well as an error count.
      return new GetNotificationsResponseDto()
          .setJob(new JobNotificationStateInfoDto(getErrorCount(response, VisualNotificationServiceIntegration.TYPE.JOB)))
          .setConfig(new ConfigNotificationStateInfoDto(
              response.getTotalInventoryErrors(),
              getErrorCount(response, VisualNotificationServiceIntegration.TYPE.TRANSPORTER),
              getErrorCount(response, VisualNotificationServiceIntegration.TYPE.REPOSITORY),
              getErrorCount(response, VisualNotificationServiceIntegration.TYPE.TAPE),
              getErrorCount(response, VisualNotificationServiceIntegration.TYPE.LICENSE),
              response.getTotalErrors()))
          .setActivity(new ActivityNotificationStateInfoDto(
              getErrorCount(response, VisualNotificationServiceIntegration.TYPE.ACTIVITY),
              getRunningCount(response, VisualNotificationServiceIntegration.TYPE.ACTIVITY)))
          .setMonitoring(new MonitoringNotificationStateInfoDto(getErrorCount(response, VisualNotificationServiceIntegration.TYPE.MONITORING)));
    } catch (Throwable t) {
      // Catching Throwable also wraps runtime exceptions and errors, such as a null state map from
      // the service, so callers see one exception type.
      throw new VisualNotificationManagementException(t);
    }
  }

  /**
   * Running count for one type; a type absent from the state map yields 0, so with no ACTIVITY
   * entry the activity running count is 0.
   */
  private int getRunningCount(GetNotificationStateResponse response, VisualNotificationServiceIntegration.TYPE type) {
    VisualNotificationStateResponse typeInfo = response.getState().get(type);
    return typeInfo == null ? 0 : typeInfo.getRunningCount();
  }

  /**
   * Same lookup as getRunningCount but reads the error count; an absent type such as TAPE reports
   * 0 errors instead of failing.
   */
  private int getErrorCount(GetNotificationStateResponse response, VisualNotificationServiceIntegration.TYPE type) {
    VisualNotificationStateResponse typeInfo = response.getState().get(type);
    return typeInfo == null ? 0 : typeInfo.getErrorCount();
  }

}
