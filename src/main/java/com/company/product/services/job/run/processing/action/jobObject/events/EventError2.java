/*
 * Creates the error2 job event, which reports a source VM together with a backup repository. Only
 * the VM is recorded as a related vid. The repository appears only in the description, as its vid
 * followed by its name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F02783E014F03B082D60002",
        id = "error2",
        isTransient = false,
        supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError2 extends AbstractJobEvent {
    public EventError2(final Job job, final Identifiable sourceVm, final BackupRepository repository, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error2.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The repository's vid is built here for the message and is not added through
        // setRelatedVids, so it is a description argument only.
        setL7Description("notification.error2.text", InventoryTypeService.toVid(repository), repository.getName());
    }
}
