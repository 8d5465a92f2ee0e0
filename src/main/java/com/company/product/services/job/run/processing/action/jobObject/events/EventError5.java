/*
 * Builds a job event linking a VM and a backup repository. It records the job and both inventory
 * ids, titles the event with the job type name, the VM name and the source-object term, and names
 * the repository by id and name in the description.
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

@EventObject(uuid = "8A8380814F02783E014F03BB99370005", id = "error5", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError5 extends AbstractJobEvent {

    public EventError5(Job job, Identifiable vm, BackupRepository repo, JobTypeDescriptor type) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The VM id comes first and the repository id second. vm, repo, job and type are all
        // dereferenced, so none may be null.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(repo));

        setL7Title("notification.error5.title", type.getName(true), vm.getName(), type.getSourceObject(false));
        setL7Description("notification.error5.text", InventoryTypeService.toVid(repo), repo.getName());
    }
}
