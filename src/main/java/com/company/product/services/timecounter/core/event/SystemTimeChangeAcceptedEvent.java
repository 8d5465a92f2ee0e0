/*
 * Event raised when a detected system time change is accepted and the time counter restarts; its
 * constructor sets the localization keys for title and description, and the annotation registers
 * its fixed uuid, id and allowed severities.
 */
package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "2C90509E7686B982017686C9848D0004", 
    id = "accept.time.counter.product.changed", 
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class SystemTimeChangeAcceptedEvent extends AbstractEvent
{
    public SystemTimeChangeAcceptedEvent()
    {
        setL7Title("services.time.counter.accept.time.changed.title");
        setL7Description("services.time.counter.accept.time.changed.text");
    }

}
