/*
 * Builds the error105 event from plain strings, with no job or inventory objects attached.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id="error105", uuid="8A9E9EC3448914380144891438F60000", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class EventError105 extends AbstractEvent {
    // Extends AbstractEvent, so no job info or related vids are set. The action and VM names fill
    // the title, and the reason alone fills the description.
    public EventError105(final String actionName, final String vmName, final String reason){
        super();
        this.setL7Title("notification.error105.title", actionName, vmName);
        this.setL7Description("notification.error105.text", reason);
    }
}
