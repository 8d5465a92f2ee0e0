/*
 * Builds an event about a job's scheduled run. It records the job id together with the schedule
 * name and names the job in both title and description.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED239B5B76E0139B65338F20001", id = "joex1", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class ScheduledRunSkippedAlreadyRunningEvent extends AbstractJobEvent {

    // The job must be non-null, because its id, name and vid are read without a check.
    public ScheduledRunSkippedAlreadyRunningEvent(Job job, String scheduleName) {
        super.setJobInfo(EventJobInfo.create(job.getId(), scheduleName));
        // Title and description receive the same two arguments, the vid from
        // InventoryTypeService.toVid and the job name, so either message template can use both.
        super.setL7Title("notification.joex1.title", InventoryTypeService.toVid(job), job.getName());
        super.setL7Description("notification.joex1.text", InventoryTypeService.toVid(job), job.getName());
    }
}
