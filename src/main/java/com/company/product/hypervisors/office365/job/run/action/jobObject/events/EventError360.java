/*
 * Builds the non-transient error360 job event, with warning or error severity, for one item of a
 * job. The item name fills both the title and the description. The event is bound to the job id
 * and lists the item's inventory id as related, so it points both to the job and to the item.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "B9A4847FA6694D2992BCA95EF69FADB9", id = "error360", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError360 extends AbstractJobEvent {

   public EventError360(Job job, Identifiable item) {
      setL7Title("notification.error360.title", item.getName());
      setL7Description("notification.error360.text", item.getName());
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
