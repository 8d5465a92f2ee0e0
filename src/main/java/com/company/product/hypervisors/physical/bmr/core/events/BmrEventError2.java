/*
 * Defines a transient cannot-start notification with id bmr2, allowed at debug, info, warning or
 * error severity. Its constructor sets the shared cannot-start title key and a description with
 * two arguments.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 2
@EventObject(
uuid = "5AA4D877133E43D5B602BBAB5D508571",
id = "bmr2",
supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING},
isTransient = true
)
public class BmrEventError2 extends AbstractEvent
{
    public BmrEventError2(Identifiable eventSource, String backupName, JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.cannot.started");
        // The argument order is the source name, then the backup name; swapping them swaps the
        // values in the rendered message. A null eventSource throws NullPointerException here.
        this.setL7Description("notification.bmr2.text", eventSource.getName(), backupName);
    }
}
