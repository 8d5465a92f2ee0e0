/*
 * Builds the job event raised for one source VM with respect to a discovered region. The VM name
 * fills the title and the region's name fills the description; no reason text is involved. The
 * event is then bound to the job id and the VM's vid.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Persisted event with id error230, limited to WARNING and ERROR severities.
 */
@EventObject(uuid = "8A8382914F172744014F173FDT037004",
    id = "error230",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError230 extends AbstractJobEvent {

    /**
     * @param job job
     * @param sourceVm sourceVm
     * @param region region
     */
    public EventError230(Job job, Identifiable sourceVm, Region region) {
        // sourceVm is read before region, so a null VM throws first, before the region is touched.
        setL7Title("notification.error230.title", sourceVm.getName());
        // The region contributes only its name; it is not added as a related vid.
        setL7Description("notification.error230.text", region.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
