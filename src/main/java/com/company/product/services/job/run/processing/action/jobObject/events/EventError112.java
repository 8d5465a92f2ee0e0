/*
 * Builds the error112 event from plain strings, with no job or inventory objects attached.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id="error112", uuid="8A9E9EC3451D9DDE01451D9DDEC70000", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class EventError112 extends AbstractEvent {

    // The action and VM names fill the title, and the host string alone fills the description.
    // Extending AbstractEvent, it sets no job info or related vids.
    public EventError112(final String actionName, final String vmName, final String host){
        super();
        this.setL7Title("notification.error112.title", actionName, vmName);
        this.setL7Description("notification.error112.text", host);
    }
}
