/*
 * Builds the non-transient error369 job event, with warning or error severity, reporting on one
 * item of a job. The item's name is the sole argument to both message keys. The job id is attached
 * through the job info, and the item's inventory id is recorded as the related object.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "773C891592F7424AB781D6B561B2D440", id = "error369", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError369 extends AbstractJobEvent {

   public EventError369(Job job, Identifiable item) {
      setL7Title("notification.error369.title", item.getName());
      setL7Description("notification.error369.text", item.getName());
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
