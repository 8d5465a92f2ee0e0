/*
 * Builds a persisted job event, allowed at any of four severities, reporting that a replica of a
 * source object was removed. Source and replica are both attached as related inventory ids. The
 * title names the source, and the text names the replica and a reason.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A838081641CD06701641CD0679B0000",
  id = "job.action.replication.replica.removed",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING }
)
public class ReplicaRemovedEvent extends AbstractJobEvent {
  public ReplicaRemovedEvent(Job job, Identifiable source, Identifiable replica, String reason) {
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(replica));
    setL7Title("event.job.object.processing.replica.removed.title", source.getName());
    // The raw reason string goes through the inherited getReason before reaching the text, so that
    // helper decides what the text shows for a given reason. source and replica must be non-null.
    setL7Description("event.job.object.processing.replica.removed.text", replica.getName(), getReason(reason));
  }
}
