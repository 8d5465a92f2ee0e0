/*
 * Builds the non-transient error287 job event, with warning or error severity, for an item of a
 * job. The source-object label comes from the job type descriptor and appears in both title and
 * description. The description also carries a failed-counter link, the item name and the support
 * e-mail. The event then records the job id and the item's inventory id.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "5225AC5CA5A711EABB370242AC130002", id = "error287", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError287 extends AbstractJobEvent {

   public EventError287(Job job, Identifiable item, String failedCounterLink, BrandingResolver brandingResolver, JobTypeDescriptor jobTypeDescriptor) {
      // Read once and reused in both messages, so title and description show the same
      // source-object label.
      String sourceType = jobTypeDescriptor.getSourceObject(false);
      setL7Title("notification.error287.title", item.getName(), sourceType);
      setL7Description("notification.error287.text", failedCounterLink, item.getName(), sourceType, brandingResolver.getProductSupportEmail());
      setJobInfo(EventJobInfo.create(job.getId()));
      setRelatedVids(InventoryTypeService.toVid(item));
   }
}
