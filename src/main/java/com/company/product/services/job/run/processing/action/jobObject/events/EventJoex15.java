/*
 * Builds a persisted job event, at warning or error severity, tied to one source VM. The title
 * names the job type from the descriptor, the VM, and the descriptor's source-object label. The
 * text names a snapshot label from the descriptor and then the job.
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
  id = "joex15",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventJoex15 extends AbstractJobEvent {
  public EventJoex15(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor) {
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(sourceVm));
    setL7Title(
      "notification.joex15.title",
      descriptor.getName(true),
      sourceVm.getName(),
      descriptor.getSourceObject(false));
    // The job appears twice among the text arguments, once converted to an inventory id and once
    // as its plain name. The snapshot label is read from the descriptor with argument false.
    setL7Description(
      "notification.joex15.text",
      descriptor.getSnapshot(false),
      InventoryTypeService.toVid(job),
      job.getName());
  }
}
