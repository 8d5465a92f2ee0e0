/*
 * Builds the non-transient error329 job event, with warning or error severity, about a source
 * object of a job. It sets the job id first, then a title naming the source object and the
 * descriptor's source-object label, then a description key with no arguments. This constructor
 * sets no related inventory ids.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(uuid = "DFCE8907325744DABCC3D4E49E240D4B", id = "error329", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError329 extends AbstractJobEvent {

   public EventError329(Job job, SourceObject jobObject, JobTypeDescriptor jobTypeDescriptor) {
      super();
      setJobInfo(EventJobInfo.create(job.getId()));
      String sourceType = jobTypeDescriptor.getSourceObject(false);
      setL7Title("notification.error329.title", jobObject.getName(), sourceType);
      setL7Description("notification.error329.text");
   }
}
