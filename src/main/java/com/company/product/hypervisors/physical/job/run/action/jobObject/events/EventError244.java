/*
 * Builds a job event about a source physical machine, with a localized title naming the source and
 * a fixed description, linked to the job by id and to the source by its inventory vid.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "0B088E492BEC4D2CA3FA55DF8DF7BF80", id = "error244", isTransient = false, 
		supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventError244 extends AbstractJobEvent {
    public EventError244(Job job, Identifiable sourcePm) {
        setL7Title("notification.error244.title", sourcePm.getName());
        // Unlike the reason-carrying events, no argument is passed, so the description text is the
        // same for every occurrence.
        setL7Description("notification.error244.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourcePm));
    }
}
