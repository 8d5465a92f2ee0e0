/*
 * Builds a job event linking a VM and a backup repository. It records the job and both inventory
 * ids, and the description lists the repository id, name and path followed by its transporter
 * host's id and name.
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

@EventObject(uuid = "8A8380814F0CC378014F0CEC8840000B", id = "error7", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError7 extends AbstractJobEvent {

    public EventError7(Job job, Identifiable vm, BackupRepository repo, JobTypeDescriptor type) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(repo));

        setL7Title("notification.error7.title", type.getName(true), vm.getName(), type.getSourceObject(false));
        // Here the repository fields come before the host fields, the reverse of EventError6, so
        // the two argument lists are not interchangeable. getTransporterHost must return a
        // non-null host, since its name is read.
        setL7Description("notification.error7.text", InventoryTypeService.toVid(repo), repo.getName(), repo.getPath(), InventoryTypeService.toVid(repo.getTransporterHost()), repo.getTransporterHost().getName());
    }
}
