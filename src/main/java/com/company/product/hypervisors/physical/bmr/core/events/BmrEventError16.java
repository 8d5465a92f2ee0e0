/*
 * Defines a transient failure notification with id bmr16, allowed at warning or error severity.
 * Its constructor sets the shared has-failed title key and a description key that takes three
 * arguments.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 16
@EventObject(
uuid = "DAC82220CCCF4B2B825A2B0B2FA38402",
id = "bmr16",
supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR},
isTransient = true
)
public class BmrEventError16 extends AbstractEvent
{
    public BmrEventError16(
            Identifiable eventSource,
            String sessionName,
            String backupName,
            JobTypeDescriptor jobType)
    {
        this.setL7Title("notification.bmr.has.failed");
        // The description arguments are, in order, the session name, the backup name and the host
        // read from the job type descriptor with getHost(false). A null jobType throws
        // NullPointerException here.
        this.setL7Description("notification.bmr16.text", sessionName, backupName, jobType.getHost(false));
    }
}
