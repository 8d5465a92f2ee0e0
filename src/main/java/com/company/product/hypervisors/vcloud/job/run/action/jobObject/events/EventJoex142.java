/*
 * Defines the joex142 job event, which reports a problem for a target identified only by name. The
 * source item is attached as the related object.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Unlike the other events here, it allows only ERROR severity and no warning.
 */
@EventObject(uuid = "daf570934f164d2a84403ab99d59f142",
	id = "joex142",
	isTransient = false,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.ERROR
	})
public class EventJoex142 extends AbstractJobEvent
{
    // targetName is passed as a plain string and used as the sole argument of both the title and
    // the description; sourceItem contributes just its vid.
    public EventJoex142(final Job job, final Identifiable sourceItem, final String targetName)
    {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.joex142.title", targetName);
        setL7Description("notification.joex142.text", targetName);
    }
}
