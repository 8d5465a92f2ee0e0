/*
 * Builds a job event reporting a problem with the host behind a source VM, linked to the job and
 * to the VM's inventory id. The description is chosen by the kind of host. An assigned
 * multi-tenant host gets a generic text with no arguments, a resource pool names the pool and its
 * ESX host, and any other host is named directly.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F08EE8C4A0010", id = "error36", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError36 extends AbstractJobEvent {

    public EventError36(Job job, Identifiable sourceVm, Identifiable host, JobTypeDescriptor type) {
        // This is computed before the resource-pool check, so an assigned host always takes the
        // first branch. A host that is not a VirtualHost is never treated as assigned.
        boolean assignedHost = (host instanceof VirtualHost) && MultiTenantUtils.isAssignedHost((VirtualHost) host);

        // job, sourceVm and type are dereferenced without checks. A null host skips both
        // instanceof branches and then fails on getName, so none of the four may be null.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error36.title", type.getName(true), sourceVm.getName());
        if (assignedHost) {
            setL7Description("notification.mt911.text");
        } else if (host instanceof ResourcePool) {
            setL7Description("notification.error36.text.resource.pool", host.getName(), ((ResourcePool) host).getEsxHost().getName());
        } else {
            setL7Description("notification.error36.text.host", host.getName());
        }
    }
}
