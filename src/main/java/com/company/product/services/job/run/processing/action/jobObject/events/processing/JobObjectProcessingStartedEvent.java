/*
 * Builds the persistent event recorded when processing of one job object begins, tied to the job
 * run and the object's inventory id. It carries no timing or reason. The description names the
 * object, the descriptor's source-object wording and the job.
 */
package com.company.product.services.job.run.processing.action.jobObject.events.processing;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A8380815311675B015311675B620000",
        id = "job.object.processing.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobObjectProcessingStartedEvent extends AbstractJobEvent {
    public JobObjectProcessingStartedEvent(Job job, Identifiable sourceObject, final JobTypeDescriptor descriptor, Long jobExecutionId) {
        // job, sourceObject and descriptor are all dereferenced in this constructor, so none of
        // them may be null.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        // The title passes true to getSourceObject while the description passes false, as the
        // sibling events do.
        setL7Title("event.job.object.processing.started.title", descriptor.getSourceObject(true));
        setL7Description("event.job.object.processing.started.text", sourceObject.getName(), descriptor.getSourceObject(false), job.getName());
    }
}
