/*
 * Builds the persistent event raised when a job's locks cannot be taken, with the job's vid and
 * name in both title and description. Only the first lock reason in the collection is turned into
 * text.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collection;

@EventObject(uuid = "8A9E9ED439E3765D0139E3765D7C0017",
        id = "joex0",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobCannotLockEvent extends AbstractJobEvent {

    public JobCannotLockEvent(Job job, Collection<LockingConstants.LOCK_REASON> locks) {
        // The job must not be null, since its id and name are read directly.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex0.title", InventoryTypeService.toVid(job), job.getName());
        // Only the first element from the collection's iterator is used, so with several reasons
        // the one shown depends on the collection's order. An empty collection falls back to the
        // "common.na" key, and either key is resolved through Lang.get.
        String reason = Lang.get(!locks.isEmpty() ? LockUtils.getLocalizedReasonText(locks.iterator().next(), false) : "common.na");
        setL7Description("notification.joex0.text", InventoryTypeService.toVid(job), job.getName(), reason);
    }

}
