/*
 * Builds a warning or error job event whose title carries a backup name and whose text takes no
 * arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "3A7C4D6FD0D143F88D80A6BB8806A12B",
  id = "mal00",
  supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventMal00 extends AbstractJobEvent {
  // job may be null, in which case no job info is set and the event carries only title and text.
  // backupName is passed to the title unchecked.
  public EventMal00(Job job, String backupName) {
    if (job != null) {
      setJobInfo(EventJobInfo.create(job.getId()));
    }
    setL7Title("notification.error.mal00.title", backupName);
    setL7Description("notification.error.mal00.text");
  }
}
