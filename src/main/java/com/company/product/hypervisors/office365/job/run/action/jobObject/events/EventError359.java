/*
 * Builds the non-transient error359 job event, with warning or error severity, for a whole job.
 * The job name fills the title and the description key takes no arguments. Only the job id is
 * attached, and no related inventory ids are set.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "B96873A2EDCF445E860ECCB5B416383C", id = "error359", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError359 extends AbstractJobEvent {

   public EventError359(Job job) {
      setL7Title("notification.error359.title", job.getName());
      setL7Description("notification.error359.text");
      setJobInfo(EventJobInfo.create(job.getId()));
   }
}
