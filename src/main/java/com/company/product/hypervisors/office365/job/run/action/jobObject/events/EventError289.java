/*
 * Builds the non-transient error289 job event, with warning or error severity, for one item of a
 * job. Only the title takes an argument, the item name, and the description key is used with no
 * parameters. The event is bound to the job id and lists the item's inventory id as its related
 * object.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "F50AC02ABDB042CCBE59F07F71F05AC8", id = "error289", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError289 extends AbstractJobEvent {

   public EventError289(Job job, Identifiable item) {
      setL7Title("notification.error289.title", item.getName());
      setL7Description("notification.error289.text");
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
