/*
 * Non-transient job event for one source VM, allowing only WARNING and ERROR severities. Its title
 * takes the VM name then cbtTitle, and its description takes only cbtTitle. It is linked to the
 * job id and the VM's vid.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "error123", uuid = "8A8380814F07F854014F099E9B190025", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError123 extends AbstractJobEvent
{
    // Needs no descriptor. The job and sourceVm are dereferenced here and must not be null.
    public EventError123(Job job, Identifiable sourceVm, String cbtTitle)
    {
        setL7Title("notification.error123.title", sourceVm.getName(), cbtTitle);
        setL7Description("notification.error123.text", cbtTitle);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
