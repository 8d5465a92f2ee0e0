/*
 * Non-transient job event for one source VM that allows DEBUG, INFO, WARNING and ERROR severities.
 * The title takes the descriptor's name, requested with true, followed by the VM name. The
 * description takes only cbtTitle. The event is linked to the job id and to the VM's vid.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        id = "error122",
        uuid = "8A8380814AE29E42014AE29E42F00000",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError122 extends AbstractJobEvent
{
    // The job, sourceVm and descriptor are all dereferenced, so a null for any of them throws
    // before the event is complete.
    public EventError122(Job job, Identifiable sourceVm, String cbtTitle, JobTypeDescriptor descriptor)
    {
        setL7Title("notification.error122.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error122.text", cbtTitle);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
