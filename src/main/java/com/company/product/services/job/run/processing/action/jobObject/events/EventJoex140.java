/*
 * Builds a job event about a source object that is either corrupted or not found, with the case
 * chosen by a flag. The descriptor supplies a job-type name and a source-object label, the source
 * supplies its own name, and these three strings feed a shared title key and one of two text keys.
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

@EventObject(
  uuid = "8A9E9E0045A6TH380145AD4238C29140",
  id = "joex140",
  supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING }
)
public class EventJoex140 extends AbstractJobEvent {
  public EventJoex140(
    Job job,
    Identifiable source,
    JobTypeDescriptor descriptor,
    boolean isCorrupted) {
    // All three strings are read before any setter runs. The title orders them as name, source
    // name, source label, while the text orders them as source name, source label, name.
    String name = descriptor.getName(false);
    String sourceName = source.getName();
    String sourceObjectName = descriptor.getSourceObject(false);
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(source));
    setL7Title("notification.joex140.title", name, sourceName, sourceObjectName);
    // For example, isCorrupted true selects the corrupted text key and false selects the not-found
    // key. Both keys take the same three arguments.
    setL7Description(
      isCorrupted ? "notification.joex140.corrupted.text" : "notification.joex140.not.found.text",
      sourceName,
      sourceObjectName,
      name);
  }
}
