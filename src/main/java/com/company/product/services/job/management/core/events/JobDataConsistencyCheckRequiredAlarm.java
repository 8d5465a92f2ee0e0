/*
 * Raises the job.data.consistency.check.required alarm for one job. The message names the job and
 * its inventory vid. The annotation marks it non-transient, unique and dismissible. In this
 * package, only this event sets dismissible.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "8A9E9ED33996F6F5013996FFDA1A0321",
    id = "job.data.consistency.check.required",
    isTransient = false,
    unique = true,
    dismissible = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobDataConsistencyCheckRequiredAlarm extends AbstractJobEvent {

    public JobDataConsistencyCheckRequiredAlarm(Job job) {
        super();
        setL7Title("notification.data.consistency.check.required.title");
        // The description takes the job name first and the vid second. The message text's
        // placeholders must follow this order.
        setL7Description("notification.data.consistency.check.required.text", job.getName(),
                InventoryTypeService.toVid(job));
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
