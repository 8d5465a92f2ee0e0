/*
 * Builds a job event about a datastore while processing a source VM. It links the job and the VM's
 * inventory id, titles the event with the job type's display name and the VM name, and names the
 * datastore in the description.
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

@EventObject(uuid = "8A8380814F07F854014F08EF88A10011", id = "error37", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError37 extends AbstractJobEvent {

    public EventError37(Job job, Identifiable sourceVm, String datastoreName, JobTypeDescriptor type) {
        // There are no null checks: job, sourceVm and type are dereferenced directly, so callers
        // must pass all three.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error37.title", type.getName(true), sourceVm.getName());
        setL7Description("notification.error37.text", datastoreName);
    }
}
