/*
 * Builds the non-transient error285 job event, with warning or error severity, about one item of a
 * job. The constructor fills the title and description message keys with the item's name, a
 * failed-counter link and the product support e-mail from the branding resolver. It then ties the
 * event to the job id and lists the item's inventory id as related.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "369F5F67A4A44F4A868285B38ED7D8FB", id = "error285", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError285 extends AbstractJobEvent {

   public EventError285(Job job, Identifiable item, String failedCounterLink, BrandingResolver brandingResolver) {
      setL7Title("notification.error285.title", item.getName());
      // Arguments fill the description's placeholders in this order: link, item name, support
      // e-mail.
      setL7Description("notification.error285.text", failedCounterLink, item.getName(), brandingResolver.getProductSupportEmail());
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
