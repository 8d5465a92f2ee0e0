/*
 * Builds the error102 job event for a job's source object. It links only that object and names it
 * in both the title and the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id="error102", uuid="8A9E9E0045AD42380145AD4238C20000", supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class EventError102 extends AbstractJobEvent {
    // The descriptor is used only for its source-object word, yet a null descriptor still throws
    // NullPointerException at the description step.
    public EventError102(final Job job, final Identifiable source, JobTypeDescriptor descriptor){
        super();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(source));
        // The title takes just the source name and no descriptor wording.
        this.setL7Title("notification.error102.title", source.getName());
        // The description repeats the source name and adds the source-object word.
        this.setL7Description("notification.error102.text", source.getName(),  descriptor.getSourceObject(false));
    }
}
