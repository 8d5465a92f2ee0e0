/*
 * Builds the error100 job event, which links a source VM and a backup repository to a job. Its
 * description names the repository together with its path.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id="error100", uuid="8A8380814F0CC378014F0CF3E738000C", supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient=false)
public class EventError100 extends AbstractJobEvent {
    // All four arguments are dereferenced below, so none may be null.
    public EventError100(final Job job, final Identifiable sourceVm, final BackupRepository repository, JobTypeDescriptor descriptor){
        super();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Related vids come in the order source VM, then repository.
        this.setRelatedVids(InventoryTypeService.toVid(sourceVm),  InventoryTypeService.toVid(repository));
        this.setL7Title("notification.error100.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // This differs from the error1 event only in its keys and in the extra third argument,
        // repository.getPath().
        this.setL7Description("notification.error100.text", InventoryTypeService.toVid(repository), repository.getName(), repository.getPath());
    }
}
