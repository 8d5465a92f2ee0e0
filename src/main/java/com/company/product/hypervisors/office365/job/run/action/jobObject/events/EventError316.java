/*
 * Builds the non-transient error316 job event, with warning or error severity, for one item of a
 * job. A caller-built string of failed names goes into the title ahead of the item name, and into
 * the description unchanged. The event links to the job id and the item's inventory id.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "12B13656A20640D5A11D3C8B4AABB0ED", id = "error316", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError316 extends AbstractJobEvent {

   public EventError316(Job job, Identifiable item, String failedNames) {
      setL7Title("notification.error316.title", failedNames, item.getName());
      setL7Description("notification.error316.text", failedNames);
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
