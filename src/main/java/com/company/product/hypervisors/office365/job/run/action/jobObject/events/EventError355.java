/*
 * Builds the non-transient error355 job event, with warning or error severity, for a Team or an
 * ExchangeMailbox item. The user name shown in the title and description comes from the team's
 * discovery item or from the mailbox's own name. Any other item type stops construction with a
 * RuntimeException before any event field is set.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "4E0CC4dA020611EDB9390242AC120002", id = "error355", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError355 extends AbstractJobEvent {

   public EventError355(Job job, Identifiable item) {
      super();
      String userName;
      // For a team the name is read through its discovery item, so a team whose discovery item is
      // null fails here with a NullPointerException.
      if (item instanceof Team) {
         userName = ((Team) item).getDiscoveryItem().getUsername();
      } else if (item instanceof ExchangeMailbox) {
         userName = item.getName();
      } else {
         throw new RuntimeException("Unknown identifiable instance");
      }
      setL7Title("notification.error355.title", userName);
      setL7Description("notification.error355.text", userName);
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
