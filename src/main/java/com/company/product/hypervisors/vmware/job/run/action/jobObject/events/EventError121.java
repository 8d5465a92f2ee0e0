/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. The
 * constructor fills the localized title with the VM name and cbtTitle, and the description with
 * reason and cbtTitle. It then ties the event to the job id and to the VM's vid.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "error121", uuid = "8A8380814F07F854014F09209E1A0018", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError121 extends AbstractJobEvent
{
    // The job and sourceVm are dereferenced directly, so passing null for either throws before the
    // event is complete.
    public EventError121(Job job, Identifiable sourceVm, String cbtTitle, String reason)
    {
        setL7Title("notification.error121.title", sourceVm.getName(), cbtTitle);
        setL7Description("notification.error121.text", reason, cbtTitle);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
