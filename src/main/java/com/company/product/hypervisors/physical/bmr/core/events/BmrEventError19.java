/*
 * Defines a transient has-stopped notification with id bmr19, allowed at debug, info, warning or
 * error severity. It is built from a session name alone and takes no event source.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

//--- 19
@EventObject(
uuid = "3801683DB9D34DF497643A6C89E7BF74",
id = "bmr19",
supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING},
isTransient = true
)
public class BmrEventError19 extends AbstractEvent
{
    public BmrEventError19(String sessionName)
    {
        this.setL7Title("notification.bmr.has.stopped");
        // The session name is the only description argument. The title key is the same one bmr18
        // uses.
        this.setL7Description("notification.bmr19.text", sessionName);
    }
}
