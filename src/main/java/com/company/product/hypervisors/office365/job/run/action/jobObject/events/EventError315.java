/*
 * Builds the non-transient error315 job event, with warning or error severity, for one item of a
 * job. The title gets three arguments taken from the descriptor and the item, and the description
 * gets none. The event carries the job id and the item's inventory id.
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

@EventObject(uuid = "5F27F7C5A3BD475096FC6422DD7D0A4F", id = "error315", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError315 extends AbstractJobEvent {

   public EventError315(Job job, Identifiable item, JobTypeDescriptor jobTypeDescriptor) {
      String sourceType = jobTypeDescriptor.getSourceObject(false);
      // Argument order matters: the job type's name first, then the item name, then the
      // source-object label.
      setL7Title("notification.error315.title", jobTypeDescriptor.getName(true), item.getName(), sourceType);
      setL7Description("notification.error315.text");
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
