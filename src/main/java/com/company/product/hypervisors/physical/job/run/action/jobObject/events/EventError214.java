/*
 * Builds a job event about a source machine: a localized title naming the source, a localized
 * description carrying the given reason, the owning job's id, and the source's inventory vid as
 * the related object.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Registered as a non-transient event that may be raised at warning or error severity.
 */
@EventObject(uuid = "8A8380814F173644114F173AA9720003", id = "error214", isTransient = false, 
		supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventError214 extends AbstractJobEvent {
    public EventError214(Job job, Identifiable sourceVm, String reason) {
        setL7Title("notification.error214.title", sourceVm.getName());
        setL7Description("notification.error214.text", getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
