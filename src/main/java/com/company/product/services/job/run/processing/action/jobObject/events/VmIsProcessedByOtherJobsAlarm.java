/*
 * Builds a persisted job alarm, allowed at any of four severities, saying that a source object is
 * held by another job, which it names. The title follows the job-type, object and source-label
 * pattern. The text repeats the object name and source label around the blocking job name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EEE3EBC07A0013EBC07A05C0000",
  id = "joex14",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING }
)
public class VmIsProcessedByOtherJobsAlarm extends AbstractJobEvent {
  public VmIsProcessedByOtherJobsAlarm(
    Job job,
    String blockingJobName,
    Identifiable source,
    JobTypeDescriptor descriptor) {
    // job, source and descriptor are dereferenced directly and must be non-null. Only
    // blockingJobName passes through a helper before use.
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(source));
    setL7Title(
      "notification.joex14.title",
      descriptor.getName(true),
      source.getName(),
      descriptor.getSourceObject(false));
    // The blocking job name goes through prettyEmpty from the utils package, not the i18n
    // RenderingUtils, so that helper decides how an empty name appears in the text.
    setL7Description(
      "notification.joex14.text",
      source.getName(),
      RenderingUtils.prettyEmpty(blockingJobName),
      descriptor.getSourceObject(false));
  }
}
