/*
 * Builds the dcom1 job event for one object of a job, filling the title and description from the
 * object's name and from the job type descriptor's wording.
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

@EventObject(id = "dcom1", uuid = "8A9E9ED239B5B76E0139B5B76ED80000", supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class CompressionCantBeUsedAlarm extends AbstractJobEvent {
    // The job, object and descriptor are all dereferenced below, so none of them may be null.
    public CompressionCantBeUsedAlarm(final Job job, final Identifiable object, JobTypeDescriptor descriptor){
        super();
        
        // The title takes the object name, the descriptor's source-object word and its name. The
        // description takes the action word, the object name and the source-object word again, and
        // every descriptor getter here gets false.
        this.setL7Title("notification.dcom1.title", object.getName(), descriptor.getSourceObject(false), descriptor.getName(false));
        this.setL7Description("notification.dcom1.text", descriptor.getAction(false), object.getName(), descriptor.getSourceObject(false));
        
        // The job info and the single related vid are set after the text in this event, and only
        // the object is linked.
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(object));
    }
}
