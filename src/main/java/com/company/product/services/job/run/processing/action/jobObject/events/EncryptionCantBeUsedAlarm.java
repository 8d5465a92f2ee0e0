/*
 * Builds the dcom2 job event for one object of a job, filling the title and description from the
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

/**
 * The annotation gives no isTransient value, so the annotation's default applies, unlike the dcom1
 * event, which sets it to false.
 */
@EventObject(id="dcom2", uuid="8A9E9ED239B5B76E0139B5B76ED8H097", supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EncryptionCantBeUsedAlarm extends AbstractJobEvent {
    public EncryptionCantBeUsedAlarm(final Job job, final Identifiable object, JobTypeDescriptor descriptor) {
        super();
        
        // Title arguments are the object name, the source-object word and the descriptor name, all
        // fetched with false.
        this.setL7Title("notification.dcom2.title", object.getName(), descriptor.getSourceObject(false), descriptor.getName(false));
        this.setL7Description("notification.dcom2.text", descriptor.getAction(false), object.getName(), descriptor.getSourceObject(false));
        
        // The job id and the one related vid are set after the text, and only the object is
        // linked, never the job.
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(object));
    }
}
