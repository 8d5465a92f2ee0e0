/*
 * Builds the error19 job event for a source VM. Its description combines the descriptor's host,
 * action and snapshot labels with the VM name and a reason that may be null.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F084C12BA0001",
        id = "error19",
        isTransient = false,
        supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError19 extends AbstractJobEvent {
    // reason is marked @N and is not passed directly. The inherited getReason(reason) produces the
    // final argument, so how a null reason is rendered depends on that method.
    public EventError19(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor, final @N String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error19.title", descriptor.getName(true), sourceVm.getName());
        // The five description arguments are, in order: host, action, VM name, snapshot and
        // reason.
        setL7Description("notification.error19.text", descriptor.getHost(false), descriptor.getAction(false), sourceVm.getName(),
                descriptor.getSnapshot(false), getReason(reason));
    }
}
