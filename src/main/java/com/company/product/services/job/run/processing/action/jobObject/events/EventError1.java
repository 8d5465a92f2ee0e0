/*
 * Builds the error1 job event, which links a source VM and a backup repository to a job. The title
 * is worded from the descriptor and the VM name, and the description points at the repository.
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

@EventObject(id="error1", uuid="8A8380814F02783E014F03858EEB0001", supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}, isTransient=false)
public class EventError1 extends AbstractJobEvent {
    // The job, source VM, repository and descriptor are each dereferenced, so all four must be
    // non-null.
    public EventError1(final Job job, final Identifiable sourceVm, final BackupRepository repository, JobTypeDescriptor descriptor){
        super();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Related vids come in the order source VM, then repository.
        this.setRelatedVids(InventoryTypeService.toVid(sourceVm),  InventoryTypeService.toVid(repository));
        this.setL7Title("notification.error1.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The description carries only the repository as a vid-name pair, and the source VM
        // appears only in the title.
        this.setL7Description("notification.error1.text", InventoryTypeService.toVid(repository), repository.getName());
    }
}
