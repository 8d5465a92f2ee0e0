/*
 * Builds the non-transient error370 job event, with warning or error severity, for one item of a
 * job. Neither the title nor the description key gets any argument, so the item appears only as
 * the related inventory id, alongside the job id.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "A1C972FBCF3244F99A3F5E5D59212E4E", id = "error370", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError370 extends AbstractJobEvent {

   public EventError370(Job job, Identifiable item) {
      setL7Title("notification.error370.title");
      setL7Description("notification.error370.text");
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
