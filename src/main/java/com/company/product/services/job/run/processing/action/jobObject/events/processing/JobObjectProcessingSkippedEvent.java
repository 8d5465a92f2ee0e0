/*
 * Builds the persistent event recorded when processing of one job object is skipped, tied to the
 * job run and the object's inventory id. The title combines the descriptor's source-object and
 * name wording. The description adds the object name, the job name and the elapsed time.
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
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "8A83808153C63B8C0153C7E201D70001",
        id = "job.object.processing.skipped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobObjectProcessingSkippedEvent extends AbstractJobEvent {
    public JobObjectProcessingSkippedEvent(Job job, Identifiable sourceObject, int secondsSpent, final JobTypeDescriptor descriptor, Long jobExecutionId) {
        // job must be non-null, since its id is used here and its name in the description.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("event.job.object.processing.skipped.title", descriptor.getSourceObject(true), descriptor.getName(false));
        // The product secondsSpent * 1000L is computed as a long, so 45 seconds becomes 45000
        // milliseconds for prettyMilliseconds.
        setL7Description("event.job.object.processing.skipped.text", sourceObject.getName(), descriptor.getSourceObject(false), job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
