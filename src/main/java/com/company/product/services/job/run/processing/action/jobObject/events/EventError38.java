/*
 * Builds a job event reporting an error for a source VM. It links the job and the VM and puts the
 * caller's error text and the descriptor's snapshot term into the description.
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

@EventObject(uuid = "8A8380814F07F854014F08F90E570012", id = "error38", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError38 extends AbstractJobEvent {

    public EventError38(Job job, Identifiable sourceVm, String error, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        // job, sourceVm and descriptor are all dereferenced, so none may be null. The error string
        // is passed through unchanged.
        setL7Title("notification.error38.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error38.text", error, descriptor.getSnapshot(true));
    }
}
