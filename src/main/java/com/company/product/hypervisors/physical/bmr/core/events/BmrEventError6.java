/*
 * Defines a transient cannot-start notification with id bmr6 that is also flagged critical,
 * allowed at error or warning severity. The description names the blocked object and the job's
 * source object, and adds a short text for the activity holding the lock, taken from the lock
 * container.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockContainer;

//--- 6
@EventObject(
uuid = "F98BBA750E0E440C81A84D4C19393C16",
id = "bmr6",
supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
isCritical = true,
isTransient = true
)
public class BmrEventError6 extends AbstractEvent
{
    public BmrEventError6(Identifiable eventSource,
            Identifiable eventData,
            LockContainer lockContainer,
            JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.cannot.started");
        
        // LockUtils reduces the lock container to a short label for the blocking activity. This
        // label is the last description argument.
        final String blockingActivity = LockUtils.getShortBlockingActivity(lockContainer);
        
        // The arguments are the event data name, the job descriptor's source object via
        // getSourceObject(false), and the blocking activity. Both eventData and jobTypeDescriptor
        // must be non-null.
        this.setL7Description("notification.bmr6.text",
                eventData.getName(),
                jobTypeDescriptor.getSourceObject(false),
                blockingActivity);
    }
}
