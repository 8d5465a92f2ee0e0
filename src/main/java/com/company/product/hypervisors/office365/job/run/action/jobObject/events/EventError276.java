/*
 * Defines the non-transient error276 job event, which may carry warning or error severity. It
 * reports an error count for one source object and links the event to both that object and a job
 * execution.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(
        uuid = "9CDDF2ADC8B2477C8B2AA1F99FB554B5",
        id = "error276",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError276 extends AbstractJobEvent {
    public EventError276(Job job, SourceObject sourceObject, String errorCount, JobTypeDescriptor jobTypeDescriptor, JobExecution jobExecution) {
        // The label is fetched once and used in both the title and the description.
        String sourceObjectName = jobTypeDescriptor.getSourceObject(false);
        setL7Title("notification.error276.title", sourceObject.getName(), sourceObjectName);
        // errorCount arrives as a string. Exactly "1" picks the text from Lang.get for
        // notification.error276.text.1. Any other value, for example "3" or "01", picks text.2.
        // The chosen text is passed as the second argument, and the job's own vid is passed last.
        setL7Description(
                "notification.error276.text", errorCount,
                "1".equals(errorCount) ? Lang.get("notification.error276.text.1") : Lang.get("notification.error276.text.2"),
                sourceObject.getName(), sourceObjectName, InventoryTypeService.toVid(job)
        );
        setJobInfo(EventJobInfo.create(job.getId()));
        // The only event here with two related vids: the source object's and the job execution's.
        setRelatedVids(InventoryTypeService.toVid(sourceObject), InventoryTypeService.toVid(jobExecution));
    }
}
