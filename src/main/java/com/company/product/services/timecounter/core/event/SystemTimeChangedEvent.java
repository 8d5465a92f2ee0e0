/*
 * Warning event raised when the wall clock has run more than a day ahead of the time counter; its
 * registration marks it non-transient, and its constructor only sets the localization keys for its
 * title and description.
 */
package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "2C90509E7686B982017686C9848D0003", 
    id = "time.counter.product.changed", 
    isTransient = false, 
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class SystemTimeChangedEvent extends AbstractEvent
{
    public SystemTimeChangedEvent()
    {
        setL7Title("services.time.counter.changed.title");
        setL7Description("services.time.counter.changed.text");
    }
}
