/*
 * Builds a persisted job event, at warning or error severity, about a source VM and a transporter
 * host. Both are attached as related inventory ids. The title follows the job-type, VM and
 * source-label pattern, and the text names the host and a source-parent description that an
 * inherited helper builds from the job and an optional site recovery action.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A8380814F07F854014F085F48BF0008",
  id = "joex29",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventJoex29 extends AbstractJobEvent {
  // siteRecoveryAction carries @N and is passed only to getSourceParentDescription, so its null
  // handling rests with that helper. Every other argument is dereferenced here and must be
  // non-null.
  public EventJoex29(
    Job job,
    @N SiteRecoveryAction siteRecoveryAction,
    TransporterHost transporterHost,
    Identifiable sourceVm,
    JobTypeDescriptor descriptor) {
    // This description is computed before any setter runs and is used only as the last text
    // argument.
    String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporterHost));
    setL7Title(
      "notification.joex29.title",
      descriptor.getName(true),
      sourceVm.getName(),
      descriptor.getSourceObject(false));
    setL7Description(
      "notification.joex29.text",
      InventoryTypeService.toVid(transporterHost),
      transporterHost.getName(),
      sourceParentDescription);
  }
}
