/*
 * Builds the diff1 job event for a source VM of a job. It links only that VM and fills the title
 * and description from its name and the descriptor's wording.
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
 * Only WARNING and ERROR are listed as supported severities.
 */
@EventObject(id="diff1", uuid="8A8380814F07F854014F09C8902D002D", supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventDiff1 extends AbstractJobEvent {
    public EventDiff1(final Job job, final Identifiable sourceVm, JobTypeDescriptor descriptor){
        super();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(sourceVm));
        // The title uses descriptor.getName(false), whereas several of the error events pass true
        // here.
        this.setL7Title("notification.diff1.title", descriptor.getName(false), sourceVm.getName(), descriptor.getSourceObject(false));
        // The description has four arguments: source name, descriptor name, source-object word and
        // the descriptor's source-disk word.
        this.setL7Description("notification.diff1.text", sourceVm.getName(), descriptor.getName(false), descriptor.getSourceObject(false), descriptor.getSourceDisk(false));
        
    }
}
