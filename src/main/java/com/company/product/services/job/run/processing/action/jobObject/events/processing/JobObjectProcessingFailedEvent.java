/*
 * Builds the persistent event recorded when processing of one job object fails, linking it to the
 * job run and the object's inventory id. The title uses the descriptor's source-object and
 * past-action wording. The description is chosen by willRetry: the retry variant adds the wait
 * before the next attempt.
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
        uuid = "8A9E9ED138145C400138145C40D60000",
        id = "job.object.processing.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobObjectProcessingFailedEvent extends AbstractJobEvent {
    public JobObjectProcessingFailedEvent(Job job, Identifiable sourceObject, String reason, int secondsSpent, boolean willRetry, long retryInterval, final JobTypeDescriptor descriptor, Long jobExecutionId) {
        // Unlike the action-failed event, job must be non-null here because its id is read
        // unconditionally.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("event.job.object.processing.failed.title", descriptor.getSourceObject(true), descriptor.getPastAction(false));
        // Two message keys exist because only the retry text has a slot for the interval. Both
        // share the object name, the source-object wording, the elapsed time and the reason.
        if(willRetry) {
            // retryInterval is treated as milliseconds and divided into whole minutes with integer
            // division, so 150000 becomes 2.
            setL7Description("event.job.object.processing.failed.text2", sourceObject.getName(), descriptor.getSourceObject(false), RenderingUtils.prettyMilliseconds(secondsSpent * 1000), retryInterval / (60 * 1000), getReason(reason));
        } else {
            setL7Description("event.job.object.processing.failed.text1", sourceObject.getName(), descriptor.getSourceObject(false), RenderingUtils.prettyMilliseconds(secondsSpent * 1000), getReason(reason));
        }
    }
}
