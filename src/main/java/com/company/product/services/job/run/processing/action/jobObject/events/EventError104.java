/*
 * Builds the error104 event from plain strings, with no job or inventory objects attached.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id="error104", uuid="2C90943D52556DC00152556DC07D0000", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class EventError104 extends AbstractEvent {
    // Extends AbstractEvent, so no job info or related vids are set. The action and VM names fill
    // the title, and the reason alone fills the description.
    public EventError104(final String actionName, final String vmName, final String reason){
        super();
        this.setL7Title("notification.error104.title", actionName, vmName);
        this.setL7Description("notification.error104.text", reason);
    }
}
