/*
 * Adapts the generic activity-integration contract to tape runs by forwarding each lifecycle call
 * (start, stop, remove, create, progress, specific info, crash cleanup) unchanged to the injected
 * ActivityTapeService. Every method catches Throwable, including runtime exceptions and Errors,
 * and rethrows it wrapped in ActivityServiceException, so callers only ever see that one exception
 * type. No state is kept beyond the injected service reference.
 */
package com.company.product.services.activity.core.integration.tape;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.tape.model.ActivityTape;
import com.company.product.services.activity.core.integration.tape.service.ActivityTapeService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, so one instance serves all callers; it holds no per-call state,
 * which is what lets it be shared.
 */
@Service
public class ActivityTapeServiceIntegration implements ActivityServiceIntegration {

  /**
   * The only collaborator; every public method delegates here.
   */
  @Autowired
  private ActivityTapeService activityTapeRunService;

  //============================================================================
  @Override
  public void start(Long activityId) throws ActivityServiceException {
    // Catching Throwable rather than Exception means even Errors from the tape service reach
    // callers as ActivityServiceException, with the original kept as the cause.
    try {
      activityTapeRunService.start(activityId);
    } catch(Throwable t) {
      throw new ActivityServiceException(t);
    }
  }

  //============================================================================
  @Override
  public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
    try {
      activityTapeRunService.stop(activityId, reason, reasonDescription);
    } catch(Throwable t) {
      throw new ActivityServiceException(t);
    }
  }

  //============================================================================
  @Override
  public void remove(Long activityId) throws ActivityServiceException {
    try {
      activityTapeRunService.remove(activityId);
    } catch(Throwable t) {
      throw new ActivityServiceException(t);
    }
  }

  //============================================================================
  @Override
  public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
    try {
      // The cast narrows the generic specific part to ActivityTape; passing any other
      // ActivitySpecific implementation throws ClassCastException, which the catch below wraps,
      // while null passes the cast unchanged.
      return activityTapeRunService.createNew(activity, (ActivityTape)specificActivity);
    } catch(Throwable t) {
      throw new ActivityServiceException(t);
    }
  }

  //============================================================================
  @Override
  public int getProgress(Activity activity) throws ActivityServiceException {
    try {
      // The progress value is whatever int the tape service computes; nothing here checks its
      // range.
      return activityTapeRunService.getProgress(activity);
    } catch(Throwable t) {
      throw new ActivityServiceException(t);
    }
  }

  //============================================================================
  @Override
  public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
    try {
      // The interface method name differs from the service method (getSpecificInfo), but the
      // result is passed through as is.
      return activityTapeRunService.getSpecificInfo(activity);
    } catch(Throwable t) {
      throw new ActivityServiceException(t);
    }
  }

  //============================================================================
  @Override
  public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
    try {
      // Cleanup for an activity left running after a crash is wholly done by the tape service.
      activityTapeRunService.cleanCrashedRunningActivity(activity);
    } catch(Throwable t) {
      throw new ActivityServiceException(t);
    }
  }

}
