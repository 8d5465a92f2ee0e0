/*
 * Builds the non-transient error302 job event, with warning or error severity, about a source
 * object of a job rather than a generic item. Title and description both use the source object's
 * name and the descriptor's source-object label. The description also carries a failed-counter
 * link and the job's inventory id. The event records the job id and relates both the source object
 * and the job execution.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(uuid = "4778B400A0F744688C6695E0475AFE2A", id = "error302", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError302 extends AbstractJobEvent {

      public EventError302(Job job, SourceObject sourceObject, String failedCounterLink, JobTypeDescriptor jobTypeDescriptor, JobExecution jobExecution) {
            String sourceType = jobTypeDescriptor.getSourceObject(false);
            setL7Title("notification.error302.title", sourceObject.getName(), sourceType);
            setL7Description("notification.error302.text", failedCounterLink, sourceObject.getName(), sourceType, InventoryTypeService.toVid(job));
            setJobInfo(EventJobInfo.create(job.getId()));
            // Passes two inventory ids, the source object first and then the job execution.
            setRelatedVids(InventoryTypeService.toVid(sourceObject), InventoryTypeService.toVid(jobExecution));
      }
}
