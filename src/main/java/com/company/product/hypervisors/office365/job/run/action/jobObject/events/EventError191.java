/*
 * Defines the error191 job event, which may carry warning or error severity and reports a source
 * item in terms of the job type descriptor.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A8380814F07F854014F09AF04B91310",
        id = "error191",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError191 extends AbstractJobEvent {
    // The title leads with the job type name from getName(true), then the item's own name and the
    // getSourceObject(false) label. The description takes vmName and that label. The job id and
    // the item's vid link the event back to both.
    public EventError191(Job job, Identifiable sourceVm, String vmName, JobTypeDescriptor jobTypeDescriptor) {
        setL7Title("notification.error191.title", jobTypeDescriptor.getName(true), sourceVm.getName(), jobTypeDescriptor.getSourceObject(false));
        setL7Description("notification.error191.text", vmName, jobTypeDescriptor.getSourceObject(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
