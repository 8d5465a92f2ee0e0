/*
 * Builds a job event linking a VM and a backup repository, whose description names the
 * repository's transporter host, the repository itself and its path.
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

@EventObject(uuid = "8A8380814F0CC378014F0CE9E5FA0009", id = "error6", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError6 extends AbstractJobEvent {

    public EventError6(Job job, Identifiable vm, BackupRepository repo, JobTypeDescriptor type) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both the VM and repository ids are related, with the VM first.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(repo));

        setL7Title("notification.error6.title", type.getName(true), vm.getName(), type.getSourceObject(false));
        // Arguments go in the order host id, host name, repository id, repository name, path.
        // getTransporterHost is called twice and its name is read, so it must return a non-null
        // host.
        setL7Description("notification.error6.text", InventoryTypeService.toVid(repo.getTransporterHost()), repo.getTransporterHost().getName(), InventoryTypeService.toVid(repo), repo.getName(), repo.getPath());
    }
}
