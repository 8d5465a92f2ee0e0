/*
 * Builds a job event that names a scan server in its description, while the title carries the
 * job's inventory id and name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "CE4ED30D0025483EBD245F24B319F17F", id = "error372", supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError372 extends AbstractJobEvent {

    public EventError372(Job job, String scanServerName) {
        // The null check guards the job info and the job's name.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // For a null job the name argument is passed as null instead of being read. The inventory
        // id is computed from job whether or not it is null.
        setL7Title("notification.error372.title", InventoryTypeService.toVid(job), job != null ? job.getName() : null);
        setL7Description("notification.error372.text", scanServerName);
    }
}
