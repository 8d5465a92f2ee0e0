/*
 * Builds the persistent event recorded when processing of one job object succeeds, tied to the job
 * run and the object's inventory id. The title holds only the descriptor's source-object wording.
 * The description adds the object name, the job name and the elapsed time.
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
        uuid = "8A9E9EEE43B012670143B03ED8AF0002",
        id = "job.object.processing.succeeded",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobObjectProcessingSucceededEvent extends AbstractJobEvent {
    public JobObjectProcessingSucceededEvent(Job job, Identifiable sourceObject, int secondsSpent, final JobTypeDescriptor descriptor, Long jobExecutionId) {
        // job, sourceObject and descriptor are dereferenced unconditionally, so all three must be
        // non-null.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("event.job.object.processing.succeeded.title", descriptor.getSourceObject(true));
        // secondsSpent is scaled by 1000 to milliseconds for prettyMilliseconds, so 30 seconds is
        // passed as 30000.
        setL7Description("event.job.object.processing.succeeded.text", sourceObject.getName(), descriptor.getSourceObject(false), job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000));
    }
}
