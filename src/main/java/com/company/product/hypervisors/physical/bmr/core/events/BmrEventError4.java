/*
 * Defines a transient cannot-start notification with id bmr4, allowed at warning or error
 * severity. Its description takes the name of the backup repository given as event data.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 4
@EventObject(
uuid = "CED2279192DF467D90B8BC787065F610",
id = "bmr4",
supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR},
isTransient = true
)
public class BmrEventError4 extends AbstractEvent
{
    public BmrEventError4(Identifiable eventSource,
            BackupRepository eventData,
            JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.cannot.started");
        // The repository name is the only description argument, and a null eventData throws
        // NullPointerException. The constructor differs from bmr3, bmr8 and bmr9 only in its text
        // key.
        this.setL7Description("notification.bmr4.text", eventData.getName());
    }
}
