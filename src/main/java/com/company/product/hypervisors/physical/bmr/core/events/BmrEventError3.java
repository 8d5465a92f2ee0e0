/*
 * Defines a transient cannot-start notification with id bmr3, allowed at warning or error
 * severity. Its description names the backup repository that is passed in as event data.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 3
@EventObject(
uuid = "2CFFEDC69447417BB9AA319FECEE7AC0",
id = "bmr3",
supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR},
isTransient = true
)
public class BmrEventError3 extends AbstractEvent
{
    public BmrEventError3(Identifiable eventSource, BackupRepository eventData, JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.cannot.started");
        // Only the repository name reaches the message, so eventData must be non-null. bmr4, bmr8
        // and bmr9 build their descriptions the same way, each with its own text key.
        this.setL7Description("notification.bmr3.text", eventData.getName());
    }
}
