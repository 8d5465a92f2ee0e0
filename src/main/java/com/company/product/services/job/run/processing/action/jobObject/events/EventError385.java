/*
 * Builds a job event tied to a source VM and linked to the job and the VM's inventory id. The
 * description combines the descriptor's snapshot and action terms with the VM name.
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

@EventObject(uuid = "8A8380814F02783E014F0ASW2783EEA4560", id = "error385", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError385 extends AbstractJobEvent {

    public EventError385(Job job, Identifiable sourceVm, JobTypeDescriptor type) {
        // job, sourceVm and type are all dereferenced, so none may be null.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error385.title", type.getName(true), sourceVm.getName());
        // Arguments go in the order snapshot term, action term, VM name. The descriptor terms are
        // requested with false here, while the title requests the name with true.
        setL7Description("notification.error385.text", type.getSnapshot(false), type.getAction(false), sourceVm.getName());
    }
}
