/*
 * Builds the non-transient error322 job event, with warning or error severity, for a whole job
 * rather than one item. The title names the job and the description carries the product sales
 * e-mail from the branding resolver. The event is tied to the job id, and this constructor sets no
 * related inventory ids.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "B96873A2EDCF445X860ECAB0B472129Z", id = "error322", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError322 extends AbstractJobEvent {

   public EventError322(Job job, BrandingResolver brandingResolver) {
      setL7Title("notification.error322.title", job.getName());
      setL7Description("notification.error322.text", brandingResolver.getProductSalesEmail());
      setJobInfo(EventJobInfo.create(job.getId()));
   }
}
