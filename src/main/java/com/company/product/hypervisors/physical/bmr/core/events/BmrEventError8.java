/*
 * Defines a transient cannot-start notification with id bmr8, allowed at error or warning
 * severity. Its description takes the name of the backup repository given as event data.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 8
@EventObject(
uuid = "C118E05802AB42CDAE0BC584C8CF4BD3",
id = "bmr8",
supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
isTransient = true
)
public class BmrEventError8 extends AbstractEvent
{
    public BmrEventError8(Identifiable eventSource,
            BackupRepository eventData,
            JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.cannot.started");
        // The repository name is the only argument, and a null eventData throws
        // NullPointerException. The constructor differs from bmr3, bmr4 and bmr9 only in its text
        // key.
        this.setL7Description("notification.bmr8.text", eventData.getName());
    }
}
