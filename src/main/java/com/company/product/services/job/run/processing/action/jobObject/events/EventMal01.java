/*
 * Builds a warning or error job event whose title carries a backup name and whose fixed text key
 * takes no arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "74A8B0C48089440A95DC44B4FA99E223",
  id = "mal01",
  supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventMal01 extends AbstractJobEvent {
  // A null job is allowed and simply leaves the job info unset. The title and text are set either
  // way, and backupName is not checked.
  public EventMal01(Job job, String backupName) {
    if (job != null) {
      setJobInfo(EventJobInfo.create(job.getId()));
    }
    setL7Title("notification.error.mal01.title", backupName);
    setL7Description("notification.error.mal01.text");
  }
}
