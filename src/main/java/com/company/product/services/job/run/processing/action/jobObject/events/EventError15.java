/*
 * Raises the error15 job event linking a source VM and a host, both set as related vids. It picks
 * one of two description keys depending on whether MultiTenantUtils.isAssignedHost reports the
 * host as assigned.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F08D3EC52000F",
        id = "error15",
        isTransient = false,
        supportedSeverities = {SEVERITY.ERROR, SEVERITY.WARNING})
public class EventError15 extends AbstractJobEvent {
    public EventError15(final Job job, final Identifiable sourceVm, final Identifiable host, final JobTypeDescriptor descriptor) {
        // The instanceof test guards the cast. A host that is not a VirtualHost is never treated
        // as assigned and falls back to error15.text. For example, a VirtualHost for which
        // isAssignedHost returns true selects notification.mt904.text.
        final boolean isAssignHost = host instanceof VirtualHost && MultiTenantUtils.isAssignedHost((VirtualHost) host);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(host));

        setL7Title("notification.error15.title", descriptor.getName(true), sourceVm.getName());
        // Both keys receive the same two arguments: the host's name and the descriptor's host
        // label.
        setL7Description(isAssignHost ? "notification.mt904.text" : "notification.error15.text", host.getName(), descriptor.getHost(false));
    }
}
