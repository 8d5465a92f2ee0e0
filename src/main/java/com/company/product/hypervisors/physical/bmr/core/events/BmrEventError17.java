/*
 * Defines a transient failure notification with id bmr17, accepted at debug, info, warning or
 * error severity. Its constructor uses the same has-failed title key as bmr16 but a different
 * description key.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 17
@EventObject(
uuid = "C9F854F2CC14429398CBC00DD9F1109A",
id = "bmr17",
supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING},
isTransient = true
)
public class BmrEventError17 extends AbstractEvent
{
    public BmrEventError17(Identifiable eventSource, String sessionName, JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.has.failed");
        // The session name is the only argument to this description key, so the rendered text
        // varies only with it.
        this.setL7Description("notification.bmr17.text", sessionName);
    }
}
