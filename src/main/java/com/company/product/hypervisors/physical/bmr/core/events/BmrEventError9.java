/*
 * Defines a transient cannot-start notification with id bmr9, allowed at warning or error
 * severity. Its description takes the name of the backup repository given as event data.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 9
@EventObject(
uuid = "F93353E2F8A54B4FA7CC27904B591BEA",
id = "bmr9",
supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR},
isTransient = true
)
public class BmrEventError9 extends AbstractEvent
{
    public BmrEventError9(Identifiable eventSource,
            BackupRepository eventData,
            JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.cannot.started");
        // The repository name is the only argument, and a null eventData throws
        // NullPointerException. The constructor differs from bmr3, bmr4 and bmr8 only in its text
        // key.
        this.setL7Description("notification.bmr9.text", eventData.getName());
    }
}
