/*
 * Builds the persistent event recorded when an action on one job object fails. It carries the job
 * link, the object's inventory id, and a localized title and description, all set once in the
 * constructor. The description takes the action name, the object's name, the descriptor's
 * source-object wording, the elapsed time and the reason passed through getReason.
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
        uuid = "8A8380814FFB1F36014FFB1F36540000",
        id = "job.object.action.run.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobObjectActionFailedEvent extends AbstractJobEvent {
    public JobObjectActionFailedEvent(final Job job, final Identifiable sourceObject, final JobTypeDescriptor descriptor, String actionName, String reason, int secondsSpent, Long jobExecutionId) {
        // A null job is allowed and leaves the job info null, but sourceObject and descriptor are
        // dereferenced below and must be non-null.
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("event.job.object.action.failed.title");
        // secondsSpent is multiplied by 1000 because prettyMilliseconds takes milliseconds, so 90
        // seconds is passed as 90000.
        setL7Description("event.job.object.action.failed.text", actionName, sourceObject.getName(), descriptor.getSourceObject(false), RenderingUtils.prettyMilliseconds(secondsSpent * 1000), getReason(reason));
    }
}
