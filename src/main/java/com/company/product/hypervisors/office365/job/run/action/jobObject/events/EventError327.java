/*
 * Builds the non-transient error327 job event, with warning or error severity, which carries a
 * running count for a job item. The count is parsed from the constructor's string, and append adds
 * another event's count to it. Each change is followed by setCaptions, so the title and
 * description show the current total.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "DFCE8907325744DABCC3D4E49E240D4A", id = "error327", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError327 extends AbstractJobEvent {

   private int count = 0;

   public EventError327(Job job, Identifiable item, String failedCounterLink) {
      // Integer.parseInt throws NumberFormatException for a null or non-numeric string, so no
      // event is built in that case; "3" gives a count of 3.
      count = Integer.parseInt(failedCounterLink);
      setCaptions();
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));

   }

   // Adds the other event's count to this one and refreshes the captions.
   public void append(EventError327 event){
      // For example, an event holding 3 that appends one holding 2 ends with 5, and its captions
      // are rewritten to show 5.
      this.count += event.count;
      setCaptions();
   }

   public void setCaptions() {
      setL7Title("notification.error327.title", count);
      setL7Description("notification.error327.text", count);
   }
}
