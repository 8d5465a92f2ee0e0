/*
 * Builds a critical job event for a job object blocked by a lock on another object. The
 * description names the locked object, the source object wording and a short summary of the
 * blocking activity taken from the lock container. Only the job object becomes a related vid.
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
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockContainer;

@EventObject(uuid = "8A9E9EF241CC38C10141AB38C8D60001",
        id = "error330",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError330 extends AbstractJobEvent {

    public EventError330(final Job job, final Identifiable jobObject, final Identifiable lockedObject,
            final LockContainer lockContainer, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // lockedObject is not added to related vids; it appears only by name in the description
        // text.
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        setL7Title("notification.error330.title",
                descriptor.getName(true), jobObject.getName(), descriptor.getSourceObject(false));
        // LockUtils condenses the lock container into a short activity text. The lock container is
        // read only here, after the title is set.
        final String blockingActivity = LockUtils.getShortBlockingActivity(lockContainer);
        // Placeholder order is the locked object's name, then the source object wording, then the
        // blocking activity.
        setL7Description("notification.error330.text", lockedObject.getName(),
                descriptor.getSourceObject(false), blockingActivity);
    }
}
