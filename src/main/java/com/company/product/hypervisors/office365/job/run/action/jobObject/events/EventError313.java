/*
 * Builds the non-transient error313 job event, with warning or error severity, for one item of a
 * job. Its title names the item and the source-object label from the job type descriptor, while
 * the description key takes no arguments. The event is linked to the job id and the item's
 * inventory id.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "B96873A2EDCF445E860ECCB5B411129B", id = "error313", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError313 extends AbstractJobEvent {

   public EventError313(Job job, Identifiable item, JobTypeDescriptor jobTypeDescriptor) {
      // The descriptor label is fetched inline here because only the title uses it.
      setL7Title("notification.error313.title", item.getName(), jobTypeDescriptor.getSourceObject(false));
      setL7Description("notification.error313.text");
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
