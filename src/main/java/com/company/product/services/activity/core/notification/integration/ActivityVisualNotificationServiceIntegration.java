/*
 * Supplies the activity badge state for visual notifications. It reads from settings when
 * activities were last viewed, counts failed activities relative to that time and all running
 * activities, and returns both counts in one response. Any failure, including a malformed setting,
 * is wrapped in VisualNotificationServiceException.
 */
package com.company.product.services.activity.core.notification.integration;

import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Autowired
  private ActivityService activityService;

  //============================================================================
  @Override
  public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
    try {
      String lastViewed = settingsService.getValue("system.activities.last.viewed.time");
      // An all-digit value is read as epoch milliseconds, so "12345" becomes 12345 ms after the
      // epoch; any other text goes to the DateTime(Object) constructor, which parses ISO-8601
      // text. A missing setting gives null, which is passed on to the failed count.
      DateTime actViewedTime = (lastViewed != null) ? new DateTime(StringUtils.isNumeric(lastViewed) ? Long.valueOf(lastViewed) : lastViewed) : null;

      // The failed count depends on the last-viewed time, while the running count below does not.
      int errorCount = activityService.countActivitiesFailed(actViewedTime);
      int runningCount = activityService.countActivitiesRunning();

      return new VisualNotificationStateResponse().setErrorCount(errorCount).setRunningCount(runningCount);
    } catch(Throwable t) {
      throw new VisualNotificationServiceException(t);
    }
  }

  //============================================================================
  @Override
  public boolean isRelatedToConfiguration() {
    // Always false, so this notification source is never marked as configuration-related.
    return false;
  }

}
