/*
 * Builds a non-transient job event about a source VM and a backup repository. Its description also
 * names the repository's transporter host.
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

@EventObject(
        uuid = "8A8380814F07F854014F0974613A001B",
        id = "error141",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError141 extends AbstractJobEvent {

	public EventError141(final Job job, final Identifiable sourceVm, final BackupRepository repository, final JobTypeDescriptor descriptor) {

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repository));
        setL7Title("notification.error141.title", descriptor.getName(true), sourceVm.getName());
        // getTransporterHost() is read twice and getName() is called on its result, so the
        // repository must have a non-null transporter host. That host appears only in the
        // description; the related vids list just the VM and the repository. The arguments are in
        // this order: host vid, host name, repository vid, repository name.
        setL7Description("notification.error141.text",
                InventoryTypeService.toVid(repository.getTransporterHost()), repository.getTransporterHost().getName(),
                InventoryTypeService.toVid(repository), repository.getName());
	}
}
