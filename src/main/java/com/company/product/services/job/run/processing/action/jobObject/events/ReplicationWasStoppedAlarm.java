/*
 * Builds a persisted job alarm, allowed at any of four severities, that involves a source VM, its
 * replica VM and two jobs. The replication job owns the event, while the recovery job appears only
 * in the text. Both VMs are attached as related inventory ids, and the descriptor supplies the
 * source-object label for title and text.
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

@EventObject(uuid = "BF2EDBC428604E3D911BCEE814D647B1",
  id = "sr21",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING }
)
public class ReplicationWasStoppedAlarm extends AbstractJobEvent {
  public ReplicationWasStoppedAlarm(
    Job replicationJob,
    Job recoveryJob,
    Identifiable sourceVm,
    Identifiable replicaVm,
    JobTypeDescriptor jobTypeDescriptor) {
    // Job info comes from replicationJob only. recoveryJob is not linked as the event's job and is
    // referenced only by its inventory id and name at the end of the text.
    setJobInfo(EventJobInfo.create(replicationJob.getId()));
    setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(replicaVm));
    // The source-object label is fetched once for the title and again for the text, both times
    // with argument false, so both show the same label.
    setL7Title("notification.sr21.title", sourceVm.getName(), jobTypeDescriptor.getSourceObject(false));
    setL7Description(
      "notification.sr21.text",
      sourceVm.getName(),
      jobTypeDescriptor.getSourceObject(false),
      replicaVm.getName(),
      InventoryTypeService.toVid(recoveryJob),
      recoveryJob.getName());
  }
}
