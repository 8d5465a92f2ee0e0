/*
 * Builds a persisted job alarm, allowed at any of four severities, reporting that one savepoint
 * name stands in for another on an inventory object. The object may be on the source or the target
 * side. The title names the old savepoint, the object and a side label, and the text names the new
 * savepoint and the job.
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

@EventObject(uuid = "8A9E9ECB3A170F3A013A170F3AFE0000",
  id = "joex6",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING }
)
public class SelectedSavepointAbsentAlarm extends AbstractJobEvent {
  public SelectedSavepointAbsentAlarm(
    Job job,
    String oldSavepointName,
    String newSavepointName,
    Identifiable object,
    boolean isSource,
    JobTypeDescriptor descriptor) {
    // Explicit null checks cover the job info and the job name in the text. The inventory id in
    // the text is still computed by passing job, possibly null, to toVid. object and descriptor
    // must be non-null.
    setJobInfo(job == null ? null : EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(object));
    // isSource picks the side label. true takes the descriptor's source-object label and false its
    // target-object label, both read with argument false.
    setL7Title(
      "notification.joex6.title",
      oldSavepointName,
      object.getName(),
      (isSource ? descriptor.getSourceObject(false) : descriptor.getTargetObject(false)));
    setL7Description(
      "notification.joex6.text",
      newSavepointName,
      InventoryTypeService.toVid(job),
      job == null ? null : job.getName());
  }
}
