/*
 * Builds a persisted job event (isTransient = false), at warning or error severity, about a target
 * replica of one source object. The constructor sets the job link, one related inventory id, and a
 * localized title and text from message keys, so every field is filled once the object exists.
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

@EventObject(uuid = "8A8380814F07F854014F085F48BF0008",
  id = "joex129",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventJoex129 extends AbstractJobEvent {
  // The target replica name is read once from the descriptor and used three times: in the title,
  // and as the first and third text arguments with the source object's name between them. job,
  // sourceObject and descriptor are all dereferenced and must be non-null.
  public EventJoex129(Job job, Identifiable sourceObject, JobTypeDescriptor descriptor) {
    String targetReplicaName = descriptor.getTargetObject(true);
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(sourceObject));
    setL7Title("notification.joex129.title", targetReplicaName);
    setL7Description(
      "notification.joex129.text",
      targetReplicaName,
      sourceObject.getName(),
      targetReplicaName);
  }
}
