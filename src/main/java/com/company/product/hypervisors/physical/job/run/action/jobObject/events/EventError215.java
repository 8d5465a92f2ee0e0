/*
 * Builds a job event about a source machine for a given job type: the localized title takes the
 * descriptor's name and then the source name, the description carries the given reason, and the
 * event is tied to the job id and the source's inventory vid.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8382914F172744014F173FD4021004", id = "error215", isTransient = false, 
		supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventError215 extends AbstractJobEvent {
    public EventError215(Job job, Identifiable sourceVm, String reason, JobTypeDescriptor descriptor) {
        // Argument order matters here: the descriptor's name fills the first title argument and
        // the source name the second.
        setL7Title("notification.error215.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error215.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
