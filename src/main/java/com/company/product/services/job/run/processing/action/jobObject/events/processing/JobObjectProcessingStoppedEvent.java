/*
 * Builds the persistent event recorded when processing of one job object is stopped, tied to the
 * job run and the object's inventory id. Its arguments match the skipped event's. The title uses
 * the descriptor's source-object and name wording, and the description uses the object name, the
 * job name and the elapsed time.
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
        uuid = "8A9E9EEE43B012670143B03E8AD10001",
        id = "job.object.processing.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobObjectProcessingStoppedEvent extends AbstractJobEvent {
    public JobObjectProcessingStoppedEvent(Job job, Identifiable sourceObject, int secondsSpent, final JobTypeDescriptor descriptor, Long jobExecutionId) {
        // job must be non-null, since both its id and its name are read.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("event.job.object.processing.stopped.title", descriptor.getSourceObject(true), descriptor.getName(false));
        // Seconds become milliseconds through a long product, so 120 seconds is passed as 120000.
        setL7Description("event.job.object.processing.stopped.text", sourceObject.getName(), descriptor.getSourceObject(false), job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
